package com.ralleren.injection

/** Class for object BDDInjection, holds the database, master and injection values; database and master are stored lowercase **/

class BDDInjection (database: String, master: String, injection: String) {
    /**
     * Keys are lowercased so lookups match regardless of case. inj is kept as given.
     */
    val bdd = database.lowercase()
    val mst = master.lowercase()
    val inj = injection
}

package com.ralleren.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Registro de dialogos vinculado al ciclo de vida de una Activity.
 *
 * Cierra todos los dialogos registrados cuando la Activity se para o se destruye, y no
 * muestra ninguno si la Activity ya esta cerrandose o destruida.
 *
 * Uso: engancha el registro una sola vez por Activity, en el onCreate:
 *
 *     DialogRegistry.attach(this)
 *
 * Y a partir de ahi, muestra los dialogos a traves del registro:
 *
 *     DialogRegistry.show(activity, AlertDialog.Builder(activity)...)
 */
class DialogRegistry private constructor(activity: Activity) : DefaultLifecycleObserver {

    companion object {
        /**
         * Actions posted here always run on the main thread, whichever thread calls runOnUiThread.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

        /** nunca bloquea quien llama: si ya estas en el hilo principal ejecuta al instante, si no lo postea */
        private fun runOnUiThread(action: () -> Unit) {
            if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
        }

        // Una instancia de DialogRegistry por Activity, en un WeakHashMap sincronizado.
        // El WeakHashMap permite que una Activity destruida pueda ser recolectada por el GC.
        // synchronized protege contra dos hilos pidiendo el registro de la misma Activity al
        // mismo tiempo.
        private val registries = WeakHashMap<Activity, DialogRegistry>()

        /**
         * Enlaza el registro con la Activity. LLAMAR UNA SOLA VEZ, normalmente en onCreate().
         * Idempotente: si ya existe un registro para esta Activity, lo devuelve sin tocar nada.
         */
        @JvmStatic
        fun attach(activity: Activity): DialogRegistry = synchronized(registries) {
            // getOrPut under the lock makes repeated or concurrent attach calls for one Activity
            // share one registry, so its observer is added only once.
            registries.getOrPut(activity) {
                DialogRegistry(activity).also { reg ->
                    // addObserver debe llamarse en el hilo principal, por eso se envuelve.
                    // Si attach se llama desde el hilo principal se ejecuta al instante.
                    if (activity is androidx.lifecycle.LifecycleOwner)
                        // Off the main thread the observer is added later, so a stop before then
                        // goes unseen. An Activity that is not a LifecycleOwner gets no observer,
                        // and its dialogs close only through dismissAll or detach.
                        runOnUiThread { activity.lifecycle.addObserver(reg) }
                }
            }
        }

        /**
         * Elimina el registro de una Activity y cierra sus dialogos abiertos.
         * El propio observador de ciclo de vida lo llama desde onDestroy.
         */
        @JvmStatic
        fun detach(activity: Activity) {
            synchronized(registries) {
                // remove returns null for an Activity never attached or already detached, and then
                // nothing is dismissed.
                registries.remove(activity)?.dismissAll()
            }
        }

        /**
         * Atajo: engancha (si hace falta) y muestra un dialogo en un solo paso.
         * Equivale a DialogRegistry.attach(activity).show(dialog).
         * @return true si el dialogo se mostro, false si la Activity ya no podia mostrarlo.
         */
        @JvmStatic
        fun show(activity: Activity, dialog: Dialog): Boolean = attach(activity).show(dialog)

        @JvmStatic
        fun show(activity: Activity, dialog: Dialog, extraDismiss: DialogInterface.OnDismissListener?): Boolean = attach(activity).show(dialog, extraDismiss)

        /** Muestra el dialogo creado por un AlertDialog.Builder. Evita tener que llamar a create() antes. */
        @JvmStatic
        fun show(activity: Activity, builder: AlertDialog.Builder): Dialog? = attach(activity).show(builder)

        /** Lo mismo con el AlertDialog de androidx.appcompat. */
        @JvmStatic
        fun show(activity: Activity, builder: androidx.appcompat.app.AlertDialog.Builder): Dialog? = attach(activity).show(builder)
    }

    // weak reference para no retener la Activity una vez que deja de necesitarse
    private val activityRef = WeakReference(activity)

    // Los dialogos que este registro puede cerrar. Se usa CopyOnWriteArrayList en vez de una
    // lista normal: un dialogo puede quitarse de la lista al cerrarse mientras dismissAll()
    // la recorre, y el recorrido trabaja sobre una instantanea sin lanzar una excepcion de
    // "modificacion concurrente".
    private val openDialogs = CopyOnWriteArrayList<Dialog>()

    /**
     * Only the dialogs are closed here. The registry and observer stay, so dialogs shown after a
     * restart are tracked again.
     */
    override fun onStop(owner: LifecycleOwner) = dismissAll()

    override fun onDestroy(owner: LifecycleOwner) {
        dismissAll()
        // removeObserver debe correr en el hilo principal, igual que el addObserver de attach
		runOnUiThread { owner.lifecycle.removeObserver(this) }
        // detach calls dismissAll again, which then finds an empty list. If the reference is
        // already cleared, the WeakHashMap entry goes once the Activity is collected.
        activityRef.get()?.let { detach(it) }
    }

    /**
     * Comprueba si esta Activity puede todavia mostrar algo.
     *  - isFinishing: la Activity esta en proceso de cerrarse.
     *  - isDestroyed: onDestroy ya se ejecuto.
     * Si la Activity ya no existe o cualquiera de las dos es true, devuelve false.
     */
    fun canShow(): Boolean {
        val activity = activityRef.get() ?: return false
        if (activity.isFinishing) return false
        return !activity.isDestroyed
    }

    /**
     * Muestra un dialogo ya creado, siempre que la Activity siga viva.
     * @return true si el dialogo se mostro, false si no se pudo (Activity muerta o ya cerrandose)
     */
    fun show(dialog: Dialog): Boolean = show(dialog, null)

    /**
     * Igual que show(Dialog), pero ademas ejecuta tu propio onDismissListener cuando el dialogo
     * termina de cerrarse. Util cuando otro codigo necesita enterarse de cuando se cierra,
     * mientras el registro sigue limpiando el dialogo de su lista automaticamente al cerrarse.
     * Ejemplo: DialogRegistry.attach(activity).show(dialog) { ... }
     */
    fun show(dialog: Dialog, extraDismiss: DialogInterface.OnDismissListener?): Boolean {
        // On false the dialog is neither shown nor tracked, and its listeners are left untouched.
        if (!canShow()) return false

        // anyadir a la lista ANTES de mostrar, asi podemos limpiar aunque el dialogo se
        // cierre inmediatamente por algun error interno
        openDialogs.add(dialog)

        // A Dialog holds a single dismiss listener, so this replaces any set before. Callers pass
        // their own as extraDismiss.
        dialog.setOnDismissListener { _ ->
            // try/finally garantiza que el dialogo se quita de la lista aunque el listener
            // del usuario explote, y que la excepcion del usuario siga llegando a su handler
            // en vez de quedarse atrapada aqui en medio
            try {
                // The caller's listener runs before removal, so size() still counts this dialog
                // while it runs.
                extraDismiss?.onDismiss(dialog)
            } finally {
                openDialogs.remove(dialog)
            }
        }
        // If show() throws, the dialog stays in the list until the next dismissAll clears it.
        dialog.show()
        return true
    }

    /** Crea y muestra el dialogo de un AlertDialog.Builder. Devuelve el dialogo, o null si no se pudo mostrar. */
    fun show(builder: AlertDialog.Builder): Dialog? {
        val dialog = builder.create()
        // create() always builds the dialog. When it cannot be shown, it is dropped unshown.
        return if (show(dialog)) dialog else null // se descarta si no cupo mostrarlo
    }

    fun show(builder: androidx.appcompat.app.AlertDialog.Builder): Dialog? {
        val dialog = builder.create()
        return if (show(dialog)) dialog else null
    }

    /** Cierra todos los dialogos abiertos por esta Activity y vacia la lista. */
    fun dismissAll() {
        // dismiss() fires the listener that removes d from openDialogs. The loop reads a snapshot,
        // so it still visits every dialog.
        for (d in openDialogs) {
            // un fallo al cerrar un dialogo no impide cerrar los demas
            runCatching { if (d.isShowing) d.dismiss() }
        }
        // limpia la lista por completo al terminar
        openDialogs.clear()
    }

    /** Util para depurar: cuantos dialogos cree que siguen abiertos ahora mismo. */
    fun size(): Int = openDialogs.size
}

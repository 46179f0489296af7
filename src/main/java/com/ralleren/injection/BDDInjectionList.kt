/*
 * Keeps a list of database/master/injection entries in memory and mirrors it to injections.xml,
 * tagged with the schedule root it belongs to. The constructor loads the file once. getInjection
 * compares the stored schedule with TVPrefs.remoteRoot: on a mismatch it clears everything and
 * adopts the current root, otherwise it looks the pair up without regard to case. addInjection
 * only stores pairs that lookup does not find, then rewrites the whole file from the list.
 */
package com.ralleren.injection

import com.ralleren.tvslide4droid.TVLog
import com.ralleren.tvslide4droid.TVPrefs
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.Result
import javax.xml.transform.Source
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import kotlin.text.Charsets
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.xml.sax.InputSource

/** Class for object BDDInjectionList, tracks every injection processed to skip duplicates **/

class BDDInjectionList {

    companion object {
        private const val TAG = "TVPrefs/InjectionList"
    }

    private val injections = mutableListOf<BDDInjection>()

    /**
     * The file name is appended directly, so this points inside the prefs directory only if
     * prefsPath ends with a separator.
     */
    private val listPath = TVPrefs.prefsPath + "injections.xml"
    /**
     * Stays null when no file or no SCHEDULE node was read; while remoteRoot is non-null, that
     * makes the first getInjection clear the list.
     */
    private var schedule: String? = null

    init {
        val listFile = File(listPath)
        // With no file, the list starts empty. A parse error is only logged, and entries added
        // before the failing point are kept.
        if (listFile.exists()) {
            var injectionNode: Node?
            var stream: FileInputStream?
            var bdd: String?
            var mst: String?
            var inj: String?
            try {
                val builder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                stream = FileInputStream(listFile)
                val document: Document = stream.use { builder.parse(InputSource(it)) }
                val dom = document.documentElement
                schedule = getXMLNode(dom, "SCHEDULE")
                val injectionNodes: NodeList = dom.getElementsByTagName("INJECTION")
                val max = injectionNodes.length
                var ix = 0
                while (ix < max) {
                    injectionNode = injectionNodes.item(ix)
                    // An entry lacking any of BDD, MST or INJ is skipped, but an empty INJ text
                    // gives "" and is kept. BDDInjection lowercases bdd and mst here, so
                    // mixed-case files still match lookups.
                    if (injectionNode.nodeType == Node.ELEMENT_NODE) {
                        val injection = injectionNode as Element
                        bdd = getXMLNode(injection, "BDD")
                        if (bdd != null) {
                            mst = getXMLNode(injection, "MST")
                            if (mst != null) {
                                inj = getXMLNode(injection, "INJ")
                                if (inj != null) {
                                    injections.add(BDDInjection(bdd, mst, inj))
                                }
                            }
                        }
                    }
                    ++ix
                }
            } catch (ex1: Exception) {
                TVLog.e(TAG, "Error reading injection file: $ex1")
            }
        }
    }

    /**
     * The old file is deleted before writing, so a failed write leaves no file at all. The
     * SCHEDULE written is TVPrefs.remoteRoot, not the schedule field.
     */
    private fun writeInjectionList() {
        File(listPath).delete()
        try {
            val builder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            val document = builder.newDocument()
            val injectionsElement = document.createElement("INJECTIONS")
            document.appendChild(injectionsElement)

            var child = document.createElement("SCHEDULE")
            child.appendChild(document.createTextNode(TVPrefs.remoteRoot))
            injectionsElement.appendChild(child)
            synchronized(injections) {
                for (injection in injections) {
                    child = document.createElement("INJECTION")
                    injectionsElement.appendChild(child)

                    val bdd = document.createElement("BDD")
                    bdd.appendChild(document.createTextNode(injection.bdd))
                    child.appendChild(bdd)

                    val mst = document.createElement("MST")
                    mst.appendChild(document.createTextNode(injection.mst))
                    child.appendChild(mst)

                    val inj = document.createElement("INJ")
                    inj.appendChild(document.createTextNode(injection.inj))
                    child.appendChild(inj)
                }
            }
            val xform = TransformerFactory.newInstance().newTransformer()
            xform.setOutputProperty(OutputKeys.INDENT, "yes")
            xform.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "yes")
            xform.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4")
            xform.setOutputProperty(OutputKeys.METHOD, "xml")
            val src: Source = DOMSource(document)
            // use closes the writer even if transform throws; the text is encoded as UTF-8.
            val stream: Writer = OutputStreamWriter(FileOutputStream(listPath), Charsets.UTF_8)
            val result: Result = StreamResult(stream)
            stream.use { xform.transform(src, result) }
        } catch (e: Exception) {
            TVLog.e(TAG, "Error writing injection file: $e")
        }
    }

    /**
     * Searches all descendants, not just direct children, and returns the full text of the first
     * match, or null when the tag is absent.
     */
    private fun getXMLNode(dom: Element, id: String): String? {
        val injectionNodes = dom.getElementsByTagName(id)
        val max = injectionNodes.length
        var result: String? = null
        if (max > 0) {
            val injectionNode = injectionNodes.item(0)
            result = injectionNode.textContent
        }
        return result
    }

    fun resetSchedule() {
        // When called do not write list, it's current so a simple erase is enough!
        // The in-memory list stays until the next getInjection, which sees the null schedule and
        // clears it.
        File(listPath).delete()
        schedule = null
    }

    /**
     * Sets schedule to the current root so later lookups match again. The file is only recreated
     * by the next addInjection.
     */
    @Synchronized
    fun clear() {
        TVLog.i(TAG, "Clearing all injections")
        File(listPath).delete()
        schedule = TVPrefs.remoteRoot
        synchronized(injections) {
            injections.clear()
        }
    }

    @Synchronized
    fun addInjection(bdd: String, master: String, injection: String) {
        // getInjection may itself call clear when the schedule changed, so the first add after a
        // change starts from an empty list. Keys compare case-insensitively: after
        // add("DB","M","x"), add("db","m","y") is ignored and lookups still return "x".
        if (getInjection(bdd, master) == null) {
            TVLog.i(TAG, "Injection not present, saving")
            synchronized(injections) {
                injections.add(BDDInjection(bdd, master, injection))
            }
            writeInjectionList()
        }
    }

    fun getInjection(bdd: String, master: String): String? {
        var result: String? = null

        // On a schedule change this returns null even if the pair was stored before, because the
        // list has just been emptied.
        if (TVPrefs.remoteRoot != schedule) {
            TVLog.i(TAG, "Schedule has changed")
            clear()
        } else {
            val bddKey = bdd.lowercase()
            val mstKey = master.lowercase()
            synchronized(injections) {
                for (injection in injections) {
                    if (injection.bdd == bddKey && injection.mst == mstKey) {
                        result = injection.inj
                        break
                    }
                }
            }
        }
        return result
    }
}

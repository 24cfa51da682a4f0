package de.lanrara.takecam

// Vorgabe für den Inhaltstyp der Listeneinträge: immer null.
object ProjectListExportedDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}

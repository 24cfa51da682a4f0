package de.lanrara.takecam

// Liefert den Inhaltstyp des Listeneintrags an der Position index.
class ProjectListExportedContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

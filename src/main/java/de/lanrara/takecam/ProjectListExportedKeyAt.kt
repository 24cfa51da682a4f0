package de.lanrara.takecam

// Liefert den Schlüssel des Listeneintrags an der Position index.
class ProjectListExportedKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

package de.lanrara.takecam

import android.net.Uri

/** Ein Foto der Galerie: MediaStore- oder Dokument-URI und Anzeigename. */
data class GalleryPhoto(val uri: Uri, val name: String)

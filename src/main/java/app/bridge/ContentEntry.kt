package app.bridge

// Metadata of a content item: its sha256, MIME type and file extension.
data class ContentEntry(val sha256: String, val mimeType: String, val ext: String)

/*
 * The three kinds of file upload: manPhoto, attachment and attachmentAdmin.
 */
package net.zalriza.app.models

enum class UploadType { manPhoto, attachment, attachmentAdmin }

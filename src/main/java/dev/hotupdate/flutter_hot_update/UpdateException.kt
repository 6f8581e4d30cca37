package dev.hotupdate.flutter_hot_update

/** A failure whose code and message are passed to Dart as they are. */
class UpdateException(val code: String, override val message: String) : Exception(message)

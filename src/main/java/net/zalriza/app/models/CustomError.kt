/*
 * Error result made of an integer code and optional CustomErrorData, which may be null.
 */
package net.zalriza.app.models

class CustomError(val code: Int,
                  val data: CustomErrorData?)

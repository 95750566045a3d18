/*
 * Holds an error's optional description text.
 */
package net.zalriza.app.models

class CustomErrorData(val description: String?)

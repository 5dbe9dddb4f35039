/*
 * An exception that keeps an integer code next to its message.
 */
package vn.meldetor.oxprobox.network

class HttpException(val code: Int, message: String) : Exception(message)

/*
 * The six home sections a menu item can belong to.
 */
package vn.meldetor.oxprobox.ui.screens

enum class HomeSection {
    CONNECT, INFO, PASSWORD, ACCESSIBILITY, VOICE_GREETING, TRAFFIC_FINE,
}

/*
 * Names the two axes a drag can follow: vertical or horizontal.
 */
package swipe

enum class DragDirectMode { VERTICAL, HORIZONTAL }

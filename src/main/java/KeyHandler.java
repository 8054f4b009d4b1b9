/**
 * Marks a screen that takes keys.
 */
interface KeyHandler {
}

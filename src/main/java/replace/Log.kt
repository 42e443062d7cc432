package replace

/**
 * Prints a message of the walks, one line to standard output.
 */
fun log(msg: String) {
    println(msg)
}

/**
 * Prints a message of the walks, one line to standard output.
 */
fun logI(msg: String) {
    println(msg)
}

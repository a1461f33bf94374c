package example

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.system.exitProcess

/** Starts the app under Robolectric and runs the example file's lines against it. */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val session = Session()
        File(System.getProperty("example.input")).forEachLine { session.run(it) }
    }
}

/** The start: `main <file of lines>`, the lines as README.md ("Start") describes them. */
fun main(args: Array<String>) {
    System.setProperty("example.input", args.firstOrNull() ?: "example/calls.txt")
    val result = JUnitCore().run(ExampleRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

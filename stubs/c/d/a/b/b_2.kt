// Stand-in for the obfuscated root-shell command base c.d.a.b.b_2 (the device's root shell is not
// rebuilt): it holds the command lines; the shell that runs them calls a(id, line) for each output
// line and a(id, exitCode) when the command ends.
package c.d.a.b

open class b_2(val id: Int, vararg val commands: String) {

    open fun a(id: Int, line: String) {}

    open fun a(id: Int, exitCode: Int) {}
}

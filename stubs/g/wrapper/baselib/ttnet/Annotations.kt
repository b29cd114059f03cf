// Stand-in for the TTNet network library's request annotations: ei is the GET path, fa a query
// parameter, eb a flag that this stand-in does not read.
package g.wrapper.baselib.ttnet

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ei(val a: String)

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class fa(val a: String)

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class eb

/*
 * Names an action and its parameters, which Server.request posts as "action" and "params".
 */
package client.bean

class Action(val name: String, val params: java.util.List[AnyRef])

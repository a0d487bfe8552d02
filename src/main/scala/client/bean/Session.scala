/*
 * Holds the key that Server.request posts as the "session" field.
 */
package client.bean

class Session(val key: String)

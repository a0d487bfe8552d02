/*
 * Holds the id and session that Server.request posts with every action.
 */
package client.bean

class Player(val id: Long, val session: Session)

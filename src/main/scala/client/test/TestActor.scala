/*
 * Sends three numbers to an actor that waits two seconds before printing each queued one.
 */
package client.test

import scala.actors.Actor._
import scala.actors._

object TestActor {
  def main(args: Array[String]): Unit = {
    val actor1: Actor = actor {
      for (index <- 1 to 3) {
        Thread.sleep(2000)
        receive {
          case data =>
            println(data)
        }
      }
    }

    for (index <- 1 to 3) {
      // Sending returns Unit at once, so this prints () three times before the actor prints
      // anything.
      println(actor1 ! index)
    }
  }
}

/*
 * Connects Scalatra Atmosphere client events to a WebSocket session handler and lets the handler
 * push text back to this client alone. A connect is handed to the handler on a newly started
 * thread. Disconnects and transport errors are forwarded directly, with null when no error is
 * present.
 */
package com.mileren.manager.rest.api

import com.mileren.newwebui.websockets.handlers.WebSocketSessionHandler
import org.json4s.JsonAST.JValue
import org.scalatra.atmosphere.{AtmoReceive, AtmosphereClient, ClientDisconnected, Connected, Disconnected, JacksonSimpleWireformat, JsonMessage, OutboundMessage, TextMessage, Error => AtmosphereNewClientError}

import scala.concurrent.ExecutionContext.Implicits.global

case class GSAtmosphereClient(handler : WebSocketSessionHandler) extends AtmosphereClient {

  implicit def json2JsonMessage(json: JValue): OutboundMessage = new JsonMessage(json)

  override def receive: AtmoReceive = {
    case Connected =>
      // the handler is called on its own thread
      val session = this
      new Thread(new Runnable {
        override def run(): Unit = {
          handler.afterConnectionEstablished(session)
        }
      }
      ).start()

    // Only client-initiated disconnects match here, so other Disconnected causes are not handled
    // by this receive.
    case Disconnected(ClientDisconnected, error) =>
      handler.afterConnectionClosed(this, error.orNull)
    case AtmosphereNewClientError(error) =>
      handler.handleTransportError(this, error.orNull)
  }

  def sendMe(msg: String): Unit = {
    broadcast(TextMessage(msg), Me)
  }

  protected implicit def wireFormat: org.scalatra.atmosphere.WireFormat = new JacksonSimpleWireformat
}

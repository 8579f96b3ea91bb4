package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Test stand-in for an "sms:" connection, which MicroEmulator looks up under this class name. Like
 * the emulator without one, it refuses every send until a test sets paid; then it takes each
 * message and keeps it in sent as "address text".
 */
public class Connection implements ClosedConnection, MessageConnection, TextMessage {

	public static boolean paid;

	public static final Vector sent = new Vector();

	private String address;

	private String text;

	public javax.microedition.io.Connection open(String name) throws IOException {
		if (!paid)
			throw new ConnectionNotFoundException(name);
		Connection c = new Connection();
		c.address = name;
		return c;
	}

	public Message newMessage(String type) {
		return this;
	}

	public void setPayloadText(String data) {
		text = data;
	}

	public void send(Message msg) {
		sent.addElement(address + " " + ((Connection) msg).text);
	}

	public void close() {
	}
}

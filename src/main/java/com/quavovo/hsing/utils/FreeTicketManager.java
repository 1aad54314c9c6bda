package com.quavovo.hsing.utils;

/**
 * The free PK ticket of a K room. One ticket comes free at the end of each 60 second countdown
 * that KRoomManager keeps (restarted from the server's pk_ticket_countdown after a free-ticket
 * gift), so the ticket is owned once that countdown has run out.
 */
public class FreeTicketManager {

	private static volatile FreeTicketManager instance;

	private FreeTicketManager() {
	}

	public static FreeTicketManager getInstance() {
		if (instance == null) {
			synchronized (FreeTicketManager.class) {
				if (instance == null) {
					instance = new FreeTicketManager();
				}
			}
		}
		return instance;
	}

	public boolean hasFreeTicket() {
		return KRoomManager.getInstance().isExpired();
	}

	/**
	 * Time left until the next free ticket, as minutes and seconds.
	 */
	public String getTicketText() {
		return KRoomManager.getInstance().getRemainingTimeText();
	}
}

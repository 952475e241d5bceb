/*
 * Builds PlayerTableItem objects from a SAX event stream: each <player> element opens a new item,
 * and its child elements fill that item's fields. startElement remembers the current child name,
 * endElement clears it, and characters turns text into fields of the last item in the list. Text
 * that is not inside a named child is dropped.
 */
package com.selmetec.MemoryTestPro.http;

import com.selmetec.MemoryTestPro.data.PlayerTableItem;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class PlayerInfoXMLHandler implements ContentHandler {
	/**
	 * One entry per player element, in document order.
	 */
	private List<PlayerTableItem> players = new ArrayList<PlayerTableItem>();
	/**
	 * Cleared on every end tag, so text after a closing tag is not stored.
	 */
	private String curQName = null;

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName,
			Attributes atts) throws SAXException {
		// Only "player" is matched case-insensitively; the field names below must match exactly.
		if (qName.toLowerCase().equals("player")) {
			//add new player object
			players.add(new PlayerTableItem());
		} else if (!players.isEmpty()) {
			// Only fields of a player are read; the root element before the first player is not.
			curQName = qName;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		curQName = null;
	}

	@Override
	public void characters(char[] text, int start, int length)
			throws SAXException {
		// A parser may split one element's text across several calls, so string fields append each
		// chunk; "New " then "York" gives "New York".
		if (curQName != null) {
			PlayerTableItem curPlayer = players.get(players.size()-1);
			if (curQName.equals("location")) {
				curPlayer.setLocation(curPlayer.getLocation() + new String(text, start, length));
			} else if (curQName.equals("countryCode")) {
				try{
					// Numeric fields parse each chunk on its own; a chunk that is not a number is
					// dropped and the earlier value is kept.
					curPlayer.setCountry(Integer.parseInt(new String(text, start, length)));
				} catch (Exception e) {
				}
			} else if (curQName.equals("name")) {
				curPlayer.setName(curPlayer.getName() + new String(text, start, length));
			} else if (curQName.equals("playerId")) {
				curPlayer.setPlayerId(curPlayer.getPlayerId() + new String(text, start, length));
			} else if (curQName.equals("twitter")) {
				curPlayer.setTwitter(curPlayer.getTwitter() + new String(text, start, length));
			} else if (curQName.equals("imageUrl")) {
				curPlayer.setImageUrl(curPlayer.getImageUrl() + new String(text, start, length));
			} else if (curQName.equals("regdate")) {
				try{
					curPlayer.setRegdate(Long.parseLong(new String(text, start, length)));
				} catch (Exception e) {
				}
			} else if (curQName.equals("score")) {
				try{
					curPlayer.setScore(Integer.parseInt(new String(text, start, length)));
				} catch (Exception e) {
				}
			} else if (curQName.equals("stars")) {
				try{
					curPlayer.setStars(Integer.parseInt(new String(text, start, length)));
				} catch (Exception e) {
				}
			} else if (curQName.equals("country")) {
				try{
					// countryCode and country set the same field, so whichever comes later in the
					// document wins.
					curPlayer.setCountry(Integer.parseInt(new String(text, start, length)));
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns the handler's own list, not a copy.
	 */
	public List<PlayerTableItem> getPlayers(){
		return players;
	}
	
	@Override
	public void endPrefixMapping(String arg0) throws SAXException {
		// ignore
	}

	@Override
	public void ignorableWhitespace(char[] arg0, int arg1, int arg2)
			throws SAXException {
		//ignore
	}

	@Override
	public void processingInstruction(String arg0, String arg1)
			throws SAXException {
		//ignore
	}

	@Override
	public void setDocumentLocator(Locator arg0) {
		//ignore
	}

	@Override
	public void skippedEntity(String arg0) throws SAXException {
		//ignore
	}

	@Override
	public void startPrefixMapping(String arg0, String arg1)
			throws SAXException {
		//ignore
	}
}

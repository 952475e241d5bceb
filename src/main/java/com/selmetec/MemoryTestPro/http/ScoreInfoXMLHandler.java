package com.selmetec.MemoryTestPro.http;

// <scores><score><playerId>ID</playerId><score>POINTS</score><date>MILLIS</date></score>...</scores>

import com.selmetec.MemoryTestPro.data.ScoreTableItem;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the server's scores answer. A "score" element outside an entry opens a new entry; inside
 * one it is the entry's points. A number that does not parse leaves its field unset.
 */
public class ScoreInfoXMLHandler extends DefaultHandler {
	private List<ScoreTableItem> scores = new ArrayList<ScoreTableItem>();
	private ScoreTableItem curScore = null;
	private String curQName = null;
	private StringBuilder text = new StringBuilder();

	@Override
	public void startElement(String namespaceURI, String localName, String qName,
			Attributes atts) throws SAXException {
		if (curScore == null && qName.equals(ScoreTableItem.SCORE)) {
			//add new score object
			curScore = new ScoreTableItem();
			scores.add(curScore);
		} else if (curScore != null) {
			curQName = qName;
			text.setLength(0);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (curQName != null) {
			String value = text.toString();
			if (curQName.equals(ScoreTableItem.PLAYERID)) {
				curScore.playerId = value;
			} else if (curQName.equals(ScoreTableItem.SCORE)) {
				try{
					curScore.score = Integer.parseInt(value);
				} catch (Exception e) {
				}
			} else if (curQName.equals(ScoreTableItem.DATE)) {
				try{
					curScore.date = Long.parseLong(value);
				} catch (Exception e) {
				}
			}
			curQName = null;
		} else if (qName.equals(ScoreTableItem.SCORE)) {
			curScore = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (curQName != null) {
			text.append(ch, start, length);
		}
	}

	public List<ScoreTableItem> getScores() {
		return scores;
	}
}

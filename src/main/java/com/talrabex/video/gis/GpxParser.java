/*
 * Reads GPX track points one at a time by pulling events from a StAX reader, which keeps its
 * position between nextTrkPt calls.
 */
package com.talrabex.video.gis;

import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.Date;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Последовательное чтение точек trkpt из GPX.
 */
public class GpxParser {
	private final XMLStreamReader reader;

	public GpxParser(InputStream is) throws XMLStreamException {
		XMLInputFactory factory = XMLInputFactory.newFactory();
		// DTD support and external entities are turned off, so a DTD or entity declared in the
		// input is not processed.
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		reader = factory.createXMLStreamReader(is);
	}

	/**
	 * Следующая точка в порядке файла с временем из ее time, null в конце файла.
	 */
	public TrkPt nextTrkPt() throws XMLStreamException {
		while (reader.hasNext()) {
			if (reader.next() == XMLStreamConstants.START_ELEMENT && "trkpt".equals(reader.getLocalName())) {
				// A trkpt with lat or lon missing makes parseDouble throw NullPointerException,
				// and a non-numeric value makes it throw NumberFormatException.
				double lat = Double.parseDouble(reader.getAttributeValue(null, "lat"));
				double lon = Double.parseDouble(reader.getAttributeValue(null, "lon"));
				Date time = null;
				// depth counts the open elements, starting at 1 for the trkpt itself, so the loop
				// stops on the matching end tag and the next call begins after this point.
				// getElementText consumes the end tag of time, so its start is undone at once. For
				// example, ele raises depth to 2 and its end tag drops it back to 1. If the point
				// has no time child, time stays null.
				int depth = 1;
				while (depth > 0) {
					int event = reader.next();
					if (event == XMLStreamConstants.START_ELEMENT) {
						depth++;
						if ("time".equals(reader.getLocalName())) {
							time = Date.from(OffsetDateTime.parse(reader.getElementText().trim()).toInstant());
							depth--;
						}
					} else if (event == XMLStreamConstants.END_ELEMENT) {
						depth--;
					}
				}
				return new TrkPt(lon, lat, time);
			}
		}
		return null;
	}
}

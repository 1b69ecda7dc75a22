package com.zenritec.rave.ife.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenritec.rave.ife.models.Server;
import com.zenritec.rave.ife.models.StompMessage;

import timber.log.Timber;

import java.io.IOException;

/**
 * Reads a STOMP frame from a web socket text, which SockJS may wrap as a["frame", ...] (the first
 * frame is read). The body is read as a Server state.
 */
public class StompParser {

    private static final ObjectMapper mapper = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * Never null; what cannot be read stays null in the message.
     */
    public static StompMessage parse(String text) {
        StompMessage message = new StompMessage();
        try {
            String frame = text;
            if (text.startsWith("a[")) {
                String[] frames = mapper.readValue(text.substring(1), String[].class);
                frame = frames.length > 0 ? frames[0] : "";
            }

            int headerEnd = frame.indexOf("\n\n");
            String head = headerEnd < 0 ? frame : frame.substring(0, headerEnd);
            String[] lines = head.split("\n");
            message.command = lines[0].trim();
            for (int i = 1; i < lines.length; i++) {
                if (lines[i].startsWith("destination:")) {
                    message.destination = lines[i].substring("destination:".length());
                }
            }

            if (headerEnd >= 0) {
                String body = frame.substring(headerEnd + 2);
                int end = body.indexOf('\u0000');
                body = (end < 0 ? body : body.substring(0, end)).trim();
                if (!body.isEmpty()) {
                    message.body = mapper.readValue(body, Server.class);
                }
            }
        } catch (IOException e) {
            Timber.w("STOMP frame could not be read: " + e.getMessage());
        }
        return message;
    }
}

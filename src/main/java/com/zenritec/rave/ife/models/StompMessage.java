package com.zenritec.rave.ife.models;

/**
 * A STOMP frame received over the web socket, with its JSON body read as a Server state.
 */
public class StompMessage {
    public String command;
    public String destination;
    public Server body;
}

/*
 * Writes one message to a socket as a single newline-terminated line, on whatever thread runs it.
 */
package com.obnodor;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

class SendeThread implements Runnable {            // Nachricht als eine Zeile senden

    private Socket socket;
    private String nachricht;

    public SendeThread(Socket s, String n) {socket = s; nachricht = n;}

    public void run() {
        try {
            PrintWriter output = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
            // The appended newline lets the receiver read each message with a line reader, as the
            // tests do with readLine.
            output.print(nachricht + "\n");
            // Flush is needed because the writer buffers. The stream is not closed, so the socket
            // stays open for later messages.
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

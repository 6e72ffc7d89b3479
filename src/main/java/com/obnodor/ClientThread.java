/*
 * Opens a TCP connection on its own thread: run connects to the stored address and port, and
 * gibSocket later returns the socket that run created.
 */
package com.obnodor;

import java.io.IOException;
import java.net.Socket;

class ClientThread implements Runnable {            // CLIENT  -->  Mit Server verbinden

    private Socket socket = null;
    private String ip;
    private int port;

    public ClientThread(String i, int p) {ip = i; port = p;}

    public void run() {
        try {
            socket = new Socket(ip, port);
        } catch (IOException e) {
            // A failed connect only prints the trace, so the socket stays null and gibSocket
            // returns null.
            e.printStackTrace();
        }
    }

    /**
     * Returns null until connected or if the connection failed.
     */
    public Socket gibSocket() {
        return socket;
    }
}

/*
 * Waits on a port for one incoming connection, with address reuse turned on so it can bind again
 * soon after an earlier run. The listening socket closes after the first accept, so later clients
 * are refused. Another thread polls gibSocket, which returns null until accept has succeeded.
 */
package com.obnodor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

class ServerThread implements Runnable {            // SERVER  -->  Auf Verbindung warten

    private ServerSocket serverSocket = null;
    private Socket socket = null;
    private int port;

    public ServerThread(int p) {port = p;}

    public void run() {
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(port));
            try {
                socket = serverSocket.accept();   // --- wird fortgesetzt, wenn Client antwortet
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Socket gibSocket() {
        return socket;
    }
}

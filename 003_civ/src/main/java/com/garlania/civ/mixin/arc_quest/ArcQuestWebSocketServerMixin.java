package com.garlania.civ.mixin.arc_quest;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.arcadia.arc_quest.websocket.ArcQuestWebSocketServer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ArcQuestWebSocketServer.class, remap = false)
public abstract class ArcQuestWebSocketServerMixin {

    /**
     * A null server socket counts as closed, so acceptLoop exits instead of throwing
     * NullPointerException.
     */
    @Redirect(method = "acceptLoop", at = @At(value = "INVOKE", target = "Ljava/net/ServerSocket;isClosed()Z"))
    private static boolean civ$isClosedOrMissing(ServerSocket serverSocket) {
        return serverSocket == null || serverSocket.isClosed();
    }

    @Redirect(method = "acceptLoop", at = @At(value = "INVOKE", target = "Ljava/net/ServerSocket;accept()Ljava/net/Socket;"))
    private static Socket civ$acceptOrStop(ServerSocket serverSocket) throws IOException {
        // A null socket is reported as a SocketException, the same type accept throws once a
        // socket is closed.
        if (serverSocket == null) {
            throw new SocketException("ArcQuest WebSocket server stopped");
        }
        return serverSocket.accept();
    }
}

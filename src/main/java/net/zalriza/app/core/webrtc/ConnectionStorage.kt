/*
 * Keeps WebRTC peer connections by user id in two bidirectional maps, one per direction. A
 * connection can therefore be found from a uid and a uid from a connection.
 */
package net.zalriza.app.core.webrtc

import com.google.common.collect.HashBiMap
import org.webrtc.PeerConnection

class ConnectionStorage {

    /**
     * In a HashBiMap both keys and values are unique. Putting a connection that is already stored
     * under a different uid throws IllegalArgumentException.
     */
    var incoming = HashBiMap.create<Int, PeerConnection>()
    var outgoing = HashBiMap.create<Int, PeerConnection>()

    operator fun set(uid: Int, type: PeerConnectionType, connection: PeerConnection) {
        if (type == PeerConnectionType.incoming) {
            this.incoming[uid] = connection
        } else {
            this.outgoing[uid] = connection
        }
    }

    operator fun get(uid: Int, type: PeerConnectionType): PeerConnection? {
        return if (type == PeerConnectionType.incoming) {
            this.incoming[uid]
        } else {
            this.outgoing[uid]
        }
    }

    /**
     * The connection must be in one of the two maps; if it is in neither, outValue!! throws. A
     * connection found in incoming is reported as incoming without checking outgoing.
     */
    fun get(value: PeerConnection): HashMap<Int, PeerConnectionType> {
        val inValue = incoming.inverse()[value]
        val outValue = outgoing.inverse()[value]

        return if (inValue != null) {
            hashMapOf(inValue to PeerConnectionType.incoming)
        } else {
            hashMapOf(outValue!! to PeerConnectionType.outgoing)
        }
    }

    fun remove(uid: Int, type: PeerConnectionType) {
        if (type == PeerConnectionType.incoming) {
            this.incoming.remove(uid)
        } else {
            this.outgoing.remove(uid)
        }
    }

    /**
     * Closes every connection but keeps the entries; call clear afterwards to drop them.
     */
    fun closeAllConnections() {
        incoming.forEach { (_, connection) ->
            connection.close()
        }
        outgoing.forEach { (_, connection) ->
            connection.close()
        }
    }

    fun clear() {
        this.incoming.clear()
        this.outgoing.clear()
    }

}

package com.inet.tds;

/**
 * The state of one MARS session (SMP protocol): its id, the sequence numbers of the packets sent and the receive window.
 */
final class MarsSession {

    int sessionId;

    int sequenceNumber;

    int sequenceCounter;

    int window;
}

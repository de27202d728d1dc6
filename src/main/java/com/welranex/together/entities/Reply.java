package com.welranex.together.entities;

/**
 * The server's answer to a submitted reply.
 */
public class Reply {
}

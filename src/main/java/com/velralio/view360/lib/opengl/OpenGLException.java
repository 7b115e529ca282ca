/*
 * Checked exception GLResult throws when a GL call fails.
 */
package com.velralio.view360.lib.opengl;

/**
 * OpenGLの呼び出しが失敗したことを表す例外
 */
public class OpenGLException extends Exception {
    public OpenGLException(String message) {
        super(message);
    }
}

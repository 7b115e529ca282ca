/*
 * Compiles a vertex and fragment shader pair into one linked GLES 2.0 program and gives name-based
 * access to its inputs. Each uniform or attribute name is first registered with an enable method,
 * which looks up its location once and caches it. The setters then find that location by name and
 * return false for any name not registered. Uniform setters act on the current program, so attach
 * must come first. All calls need a current GL context.
 */
package com.velralio.view360.lib.opengl;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

public class ShaderProgram {
  /**
   * GL returns this when a name has no location. The getters also return it for unregistered
   * names, so the setters' "greater than" test rejects both cases.
   */
  private static final int HANDLE_UNAVAILABLE = -1;

  private final int program;
  /**
   * Filled only by the enable methods. Enabling the same name again overwrites its entry with a
   * fresh lookup.
   */
  final Map<String, Integer> attribLocationMap = new HashMap<>();
  final Map<String, Integer> uniformLocationMap = new HashMap<>();

  public ShaderProgram(String vertexShaderCode, String fragmentShaderCode)
      throws OpenGLException {
    // Clears earlier GL errors so that the checks below see only errors raised by this
    // constructor.
    GLResult.cleanErrors();
    program = GLResult.checkNewObject(GLES20.glCreateProgram(), "glCreateProgram");
    try {
      int vShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
      try {
        int fShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
        try {
          GLES20.glAttachShader(program, vShader);
          GLES20.glAttachShader(program, fShader);
          GLES20.glLinkProgram(program);

          int[] linkStatus = new int[1];
          GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
          // The shaders are detached before the status test so that they are released on both
          // success and failure. The finally blocks then delete them, and the linked program keeps
          // working without them.
          GLES20.glDetachShader(program, fShader);
          GLES20.glDetachShader(program, vShader);

          // A zero status means the link failed. The exception passes through both finally blocks
          // to the catch, which deletes the program.
          if (linkStatus[0] == 0) {
            throw new OpenGLException("link program is fail.");
          }
        } finally {
          GLES20.glDeleteShader(fShader);
        }
      } finally {
        GLES20.glDeleteShader(vShader);
      }
    } catch (OpenGLException | Error e) {
      // the program is kept only when linking succeeded
      GLES20.glDeleteProgram(program);
      throw e;
    }
  }

  /**
   * If compilation fails, the shader is deleted here, so callers only clean up handles that were
   * actually returned.
   */
  private static int compileShader(int type, String shaderCode) throws OpenGLException {
    int shader = GLResult.checkNewObject(GLES20.glCreateShader(type), "glCreateShader", type);

    GLES20.glShaderSource(shader, shaderCode);
    GLES20.glCompileShader(shader);

    // get compile status
    int[] compileStatus = new int[1];
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
    if (compileStatus[0] == 0) {
      GLES20.glDeleteShader(shader);
      throw new OpenGLException("Failed to compile shader.");
    }

    return shader;
  }

  public void release() {
    GLES20.glDeleteProgram(program);
  }


  public void attach() {
    GLES20.glUseProgram(program);
  }

  /**
   * GL reports -1 for names the shader lacks or that the compiler removed as unused. This method
   * throws for those names instead of caching them.
   */
  public void enableUniformHandle(String uniformName) throws OpenGLException {
    int handle = GLES20.glGetUniformLocation(program, uniformName);
    if (handle == HANDLE_UNAVAILABLE) {
      throw new OpenGLException("uniform handle is unavailable. name : " + uniformName);
    }
    uniformLocationMap.put(uniformName, handle);
  }

  public void enableAttribHandle(String attribName) throws OpenGLException {
    int handle = GLES20.glGetAttribLocation(program, attribName);
    if (handle == HANDLE_UNAVAILABLE) {
      throw new OpenGLException("attribute handle is unavailable. name : " + attribName);
    }
    attribLocationMap.put(attribName, handle);
    // The array is enabled here, so a registered attribute reads from the pointer given to
    // setAttribute.
    GLES20.glEnableVertexAttribArray(handle);
  }

  public int getUniformHandle(String name) {
    Integer ret = uniformLocationMap.get(name);
    return ret != null ? ret : HANDLE_UNAVAILABLE;
  }

  public int getAttribHandle(String name) {
    Integer ret = attribLocationMap.get(name);
    return ret != null ? ret : HANDLE_UNAVAILABLE;
  }

  /**
   * Points the attribute at client memory holding tightly packed floats, paramSize per vertex. The
   * buffer must stay valid until the draw reads it.
   */
  public boolean setAttribute(String name, int paramSize, FloatBuffer value) {
    boolean result = false;
    int handleId = getAttribHandle(name);
    if (HANDLE_UNAVAILABLE < handleId) {
      GLES20.glVertexAttribPointer(handleId, paramSize, GLES20.GL_FLOAT, false, 0, value);
      result = true;
    }
    return result;
  }

  /**
   * Here offset is a byte offset into the currently bound array buffer.
   */
  public boolean setAttribute(String name, int paramSize, int type, int stride, int offset) {
    boolean result = false;
    int handleId = getAttribHandle(name);
    if (HANDLE_UNAVAILABLE < handleId) {
      GLES20.glVertexAttribPointer(handleId, paramSize, type, false, stride, offset);
      result = true;
    }
    return result;
  }

  public boolean setUniform(String name, boolean value) {
    boolean result = false;
    int handleId = getUniformHandle(name);
    if (HANDLE_UNAVAILABLE < handleId) {
      GLES20.glUniform1i(handleId, value ? 1 : 0);
      result = true;
    }
    return result;
  }

  public boolean setUniform(String name, int value) {
    boolean result = false;
    int handleId = getUniformHandle(name);
    if (HANDLE_UNAVAILABLE < handleId) {
      GLES20.glUniform1i(handleId, value);
      result = true;
    }
    return result;
  }

  public boolean setUniform(String name, float value1, float value2) {
    boolean result = false;
    int handleId = getUniformHandle(name);
    if (HANDLE_UNAVAILABLE < handleId) {
      GLES20.glUniform2f(handleId, value1, value2);
      result = true;
    }
    return result;
  }

  public boolean setUniform(String name, float value1, float value2, float value3, float value4) {
    boolean result = false;
    int handleId = getUniformHandle(name);
    if (HANDLE_UNAVAILABLE < handleId) {
      GLES20.glUniform4f(handleId, value1, value2, value3, value4);
      result = true;
    }
    return result;
  }

  public boolean setUniform(String name, float value) {
    boolean result = false;
    int handleId = getUniformHandle(name);
    if (HANDLE_UNAVAILABLE < handleId) {
      GLES20.glUniform1f(handleId, value);
      result = true;
    }
    return result;
  }

  public boolean setUniform(String name, FloatBuffer value) {
    boolean result = false;
    int handleId = getUniformHandle(name);
    if (HANDLE_UNAVAILABLE < handleId) {
      GLES20.glUniform1fv(handleId, 1, value);
      result = true;
    }
    return result;
  }

  public boolean setUniformMatrix3(String name, FloatBuffer value) {
    boolean result = false;
    int handleId = getUniformHandle(name);
    if (HANDLE_UNAVAILABLE < handleId) {
      GLES20.glUniformMatrix3fv(handleId, 1, false, value);
      result = true;
    }
    return result;
  }

  public boolean setUniformMatrix4(String name, float[] value) {
    boolean result = false;
    int handleId = getUniformHandle(name);
    if (HANDLE_UNAVAILABLE < handleId) {
      // Transpose is false, so the 16 floats starting at index 0 must be in column-major order, as
      // android.opengl.Matrix produces.
      GLES20.glUniformMatrix4fv(handleId, 1, false, value, 0);
      result = true;
    }
    return result;
  }
}

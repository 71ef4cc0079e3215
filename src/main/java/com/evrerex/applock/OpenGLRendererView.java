/*
 * Draws an animated line on an OpenGL ES 2.0 surface. The view is its own renderer:
 * onSurfaceCreated sets a white clear colour, a fixed orthographic projection and a new Line;
 * onSurfaceChanged fits the viewport to the surface; onDrawFrame clears and draws the line each
 * frame with that projection. The static helpers compile shaders and turn a pending GL error into
 * an exception.
 */
package com.evrerex.applock;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The loading wave shown while the apps load: a GLES 2 surface that draws a {@link Line} every
 * frame.
 */
public class OpenGLRendererView extends GLSurfaceView implements GLSurfaceView.Renderer {

    private static final String TAG = "OpenGLRendererView";
    private static final double WAVE_HEIGHT = 0.2;

    /**
     * Column-major 4x4 matrix filled once in onSurfaceCreated and passed to every draw call.
     */
    private final float[] projectionMatrix = new float[16];
    Line line;

    public OpenGLRendererView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context version must be set before setRenderer, which starts the render thread.
        setEGLContextClientVersion(2);
        setRenderer(this);
    }

    /**
     * Returns the GL handle of the new shader.
     */
    public static int loadShader(int type, String shaderCode) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Logs, then throws, so a GL error stops rendering instead of being ignored.
     */
    public static void checkGlError(String glOperation) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, glOperation + ": glError " + error);
            throw new RuntimeException(glOperation + ": glError " + error);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glClearColor(1f, 1f, 1f, 1f);
        // Bounds of -1 to 1 on all three axes map Line's coordinates straight onto the viewport
        // edges.
        Matrix.orthoM(projectionMatrix, 0, -1, 1, -1, 1, -1, 1);
        // Created here because GL objects can only be made once the surface's context exists; a
        // lost context yields a new surface callback and a new Line.
        line = new Line(WAVE_HEIGHT);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        // The viewport covers the whole surface with no aspect correction, so the wave stretches
        // with the view.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        line.draw(projectionMatrix);
    }
}

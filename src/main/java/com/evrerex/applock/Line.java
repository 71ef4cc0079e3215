/*
 * Draws an animated sine wave as an OpenGL ES 2.0 line strip of 600 vertices. The constructor
 * fills the vertex array from the amplitude cons, copies it into a native-order float buffer and
 * links a small shader program, so it must run where a GL context is current. Each draw call
 * uploads colour, matrix and line width and draws the strip. It then recomputes the vertices with
 * the phase pival and advances pival by minorinc, so successive frames shift the wave.
 */
package com.evrerex.applock;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Line {

    protected int MVPMatrixHandle;
    protected int PositionHandle;
    protected int ColorHandle;

    private FloatBuffer VertexBuffer;

    static final int COORDS_PER_VERTEX = 3;

    /**
     * Static, so what SetVerts writes here is seen by every Line instance.
     */
    static float[] LineCoords = {
            0.0f, 0.0f, 0.0f,
            0.0f, 0.1f, 0.0f,
            0.0f, 0.2f, 0.0f,
            0.0f, 0.3f, 0.0f,
            -0.1f, 0.4f, 0.0f,
            0.0f, 0.5f, 0.0f,
            0.0f, 0.6f, 0.0f,
            0.0f, 0.7f, 0.0f,
            0.0f, 0.8f, 0.0f,
            0.0f, 1.0f, 0.0f,
    };

    private final String VertexShaderCode =
            "uniform mat4 uMVPMatrix;" +
                    "attribute vec4 vPosition;" +
                    "void main() {" +
                    "  gl_Position = uMVPMatrix * vPosition;" +
                    "}";

    private final String FragmentShaderCode =
            "precision mediump float;" +
                    "uniform vec4 vColor;" +
                    "void main() {" +
                    "  gl_FragColor = vColor;" +
                    "}";

    private int count = 0;

    /**
     * Holds 600 vertices of three floats each; the GL buffer is sized from this array.
     */
    public float[] vertices = new float[1800];

    public double cons=0;

    protected int GlProgram;

    public float[] verticesbackup = new float[1800];

    private final int VertexCount = LineCoords.length / COORDS_PER_VERTEX;
    /**
     * Twelve bytes per vertex: three four-byte floats, tightly packed.
     */
    private final int VertexStride = COORDS_PER_VERTEX * 4;

    float color[] = {0.0f, 0.75f, 1.0f, 1.0f};

    float buffer[];

    public Line(double cons){

        this.cons=cons;
        changePoints(cons);

        ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        VertexBuffer = bb.asFloatBuffer();
        // Once filled, the buffer is set back to position 0 and marked there, so each later reset
        // returns to the start after a put.
        VertexBuffer.put(vertices);
        ((Buffer) VertexBuffer).position(0);
        ((Buffer) VertexBuffer).mark();

        int vertexShader = OpenGLRendererView.loadShader(GLES20.GL_VERTEX_SHADER, VertexShaderCode);
        int fragmentShader = OpenGLRendererView.loadShader(GLES20.GL_FRAGMENT_SHADER, FragmentShaderCode);

        GlProgram = GLES20.glCreateProgram();                 // create empty OpenGL ES Program
        GLES20.glAttachShader(GlProgram, vertexShader);   // add the vertex shader to program
        GLES20.glAttachShader(GlProgram, fragmentShader); // add the fragment shader to program
        GLES20.glLinkProgram(GlProgram);

    }

    public float linewidth=6;

    public void changePoints(double cons){
        vertices[0]=-1;
        vertices[1]=0;
        vertices[2]=0;
        // x runs from -1 in steps of 1/299, so vertex 299 sits at 0 and vertex 598 at 1. y is the
        // sine of i in degrees, using 3.14 for pi, scaled by cons and raised by 0.3; with cons
        // 0.5, i 90 gives y of about 0.8.
        for(int i=1;i<600;i++){
            vertices[i*3+0]=-1 + i/299f;
            vertices[i*3+1]=(float) (Math.sin(((2*3.14)/360)*i)*(cons))+0.3f;
            vertices[i*3+2]=0;
        }
        // verticesbackup keeps a copy of the wave just computed.
        for(int i=0;i<vertices.length;i++){
            verticesbackup[i]=vertices[i];
        }
    }

    public int pival=0;
    public int minorinc = 1;

    public void changePoints(double cons, int piVal){
        vertices[0]=-1;
        vertices[1]=0;
        vertices[2]=0;
        // piVal shifts the angle by that many degrees; because pival grows by minorinc on each
        // call, the wave moves one degree per frame with the default of 1.
        for(int i=1;i<600;i++){
            vertices[i*3+0]=-1 + i/299f;
            vertices[i*3+1]=(float) (Math.sin(((2*3.14)/360)*(float)(i+piVal))*(cons))+0.3f;
            vertices[i*3+2]=0;
        }
        for(int i=0;i<vertices.length;i++){
            verticesbackup[i]=vertices[i];
        }
        // put fills the buffer from position 0 to its end, and reset returns it to the mark at 0
        // for the next draw.
        VertexBuffer.put(vertices);
        ((Buffer) VertexBuffer).reset();
        pival+=minorinc;
    }

    /**
     * Overwrites the first nine floats of the shared LineCoords with the first point, then the
     * second point twice. It writes all of LineCoords into the buffer at its current position and
     * rewinds it to 0.
     */
    public void SetVerts(float x1, float y1, float z1, float x2, float y2, float z2){

        LineCoords[0] = x1;
        LineCoords[1] = y1;
        LineCoords[2] = z1;

        LineCoords[3] = x2;
        LineCoords[4] = y2;
        LineCoords[5] = z2;

        LineCoords[6] = x2;
        LineCoords[7] = y2;
        LineCoords[8] = z2;

        VertexBuffer.put(LineCoords);
        ((Buffer) VertexBuffer).position(0);

    }

    public void SetColor(float red, float green, float blue, float alpha){
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
    }

    public void draw(float[] mvpMatrix){

        GLES20.glUseProgram(GlProgram);

        PositionHandle = GLES20.glGetAttribLocation(GlProgram, "vPosition");

        GLES20.glEnableVertexAttribArray(PositionHandle);

        GLES20.glVertexAttribPointer(
                PositionHandle, COORDS_PER_VERTEX,
                GLES20.GL_FLOAT, false,
                VertexStride, VertexBuffer);

        ColorHandle = GLES20.glGetUniformLocation(GlProgram, "vColor" );
        GLES20.glUniform4fv(ColorHandle, 1, color, 0);

        MVPMatrixHandle = GLES20.glGetUniformLocation(GlProgram, "uMVPMatrix");
        OpenGLRendererView.checkGlError("glGetUniformLocation");

        GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, mvpMatrix, 0);
        OpenGLRendererView.checkGlError("glUniformMatrix4fv");

        GLES20.glLineWidth(linewidth);

        GLES20.glBlendColor(1,1,1,1);

        // All 600 vertices are drawn as one connected strip, read with a 12-byte stride from the
        // buffer bound above.
        GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, 600);

        GLES20.glDisableVertexAttribArray(PositionHandle);

        // The recompute happens after the draw, so this frame used the vertices the previous call
        // left in the buffer and the next frame gets the advanced phase.
        changePoints(cons, pival);

    }

    /**
     * Rotates the array left by one vertex: three single-float rotations move the first vertex to
     * the end, and its x then gets 2 added, so a point at -1 reappears at 1. count wraps to 0
     * after 600 shifts.
     */
    public void Leftshift(){
        if(count==600){
            count=0;
        }
        for(int i=0;i<3;i++){
            float temp=vertices[0];
            for(int z=0;z<vertices.length;z++){
                if(z<vertices.length-1){
                    vertices[z]=vertices[z+1];
                }else{
                    vertices[z]=temp;
                }
            }
        }
        vertices[vertices.length-3]+=2f;
        count++;
        VertexBuffer.put(vertices);
        ((Buffer) VertexBuffer).reset();
    }

}

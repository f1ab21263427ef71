/**
 * Holds a 4x4 float matrix in sixteen fields named by row and then column, starting as identity.
 * translate and rotate build a translation or an axis-angle rotation and post-multiply it, so the
 * newest transform applies to points first. rotate takes degrees and normalizes the axis; an axis
 * shorter than 1e-5 gives no rotation. transform multiplies a four-element column vector in place:
 * after translate(1, 2, 3), {0, 0, 0, 1} becomes {1, 2, 3, 1}. setElements reads sixteen values in
 * row-major order.
 */
public final class Matrix4 {
   private float m00;
   private float m01;
   private float m02;
   private float m03;
   private float m10;
   private float m11;
   private float m12;
   private float m13;
   private float m20;
   private float m21;
   private float m22;
   private float m23;
   private float m30;
   private float m31;
   private float m32;
   private float m33;

   public Matrix4() {
      this.setIdentity();
   }

   public final String toString() {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(0).append(" - ").append(this.m00).append("\n");
      buffer.append(1).append(" - ").append(this.m01).append("\n");
      buffer.append(2).append(" - ").append(this.m02).append("\n");
      buffer.append(3).append(" - ").append(this.m03).append("\n");
      buffer.append(4).append(" - ").append(this.m10).append("\n");
      buffer.append(5).append(" - ").append(this.m11).append("\n");
      buffer.append(6).append(" - ").append(this.m12).append("\n");
      buffer.append(7).append(" - ").append(this.m13).append("\n");
      buffer.append(8).append(" - ").append(this.m20).append("\n");
      buffer.append(9).append(" - ").append(this.m21).append("\n");
      buffer.append(10).append(" - ").append(this.m22).append("\n");
      buffer.append(11).append(" - ").append(this.m23).append("\n");
      buffer.append(12).append(" - ").append(this.m30).append("\n");
      buffer.append(13).append(" - ").append(this.m31).append("\n");
      buffer.append(14).append(" - ").append(this.m32).append("\n");
      buffer.append(15).append(" - ").append(this.m33).append("\n");
      return buffer.toString();
   }

   public final void setIdentity() {
      this.m00 = 1.0F;
      this.m01 = 0.0F;
      this.m02 = 0.0F;
      this.m03 = 0.0F;
      this.m10 = 0.0F;
      this.m11 = 1.0F;
      this.m12 = 0.0F;
      this.m13 = 0.0F;
      this.m20 = 0.0F;
      this.m21 = 0.0F;
      this.m22 = 1.0F;
      this.m23 = 0.0F;
      this.m30 = 0.0F;
      this.m31 = 0.0F;
      this.m32 = 0.0F;
      this.m33 = 1.0F;
   }

   public final void translate(float x, float y, float z) {
      Matrix4 translation;
      (translation = new Matrix4()).setIdentity();
      translation.m03 = x;
      translation.m13 = y;
      translation.m23 = z;
      this.multiply(translation);
   }

   public final void rotate(float angle, float x, float y, float z) {
      Matrix4 rotation;
      (rotation = new Matrix4()).setIdentity();
      float radians = (float)(angle * Math.PI / 180.0D);
      double length;
      if((length = Math.sqrt(x * x + y * y + z * z)) < 9.999999747378752E-6D) {
         rotation.m00 = 1.0F;
         rotation.m01 = 0.0F;
         rotation.m02 = 0.0F;
         rotation.m10 = 0.0F;
         rotation.m11 = 1.0F;
         rotation.m12 = 0.0F;
         rotation.m20 = 0.0F;
         rotation.m21 = 0.0F;
         rotation.m22 = 1.0F;
      } else {
         // axis-angle rotation around the normalized axis
         double invLength = 1.0D / length;
         double nx = x * invLength;
         double ny = y * invLength;
         double nz = z * invLength;
         double sin = Math.sin(radians);
         double cos = Math.cos(radians);
         double oneMinusCos = 1.0D - cos;
         double xz = nx * nz;
         double xy = nx * ny;
         double yz = ny * nz;
         rotation.m00 = (float)(oneMinusCos * nx * nx + cos);
         rotation.m01 = (float)(oneMinusCos * xy - sin * nz);
         rotation.m02 = (float)(oneMinusCos * xz + sin * ny);
         rotation.m10 = (float)(oneMinusCos * xy + sin * nz);
         rotation.m11 = (float)(oneMinusCos * ny * ny + cos);
         rotation.m12 = (float)(oneMinusCos * yz - sin * nx);
         rotation.m20 = (float)(oneMinusCos * xz - sin * ny);
         rotation.m21 = (float)(oneMinusCos * yz + sin * nx);
         rotation.m22 = (float)(oneMinusCos * nz * nz + cos);
      }

      this.multiply(rotation);
   }

   public final void setElements(float[] values) {
      this.m00 = values[0];
      this.m01 = values[1];
      this.m02 = values[2];
      this.m03 = values[3];
      this.m10 = values[4];
      this.m11 = values[5];
      this.m12 = values[6];
      this.m13 = values[7];
      this.m20 = values[8];
      this.m21 = values[9];
      this.m22 = values[10];
      this.m23 = values[11];
      this.m30 = values[12];
      this.m31 = values[13];
      this.m32 = values[14];
      this.m33 = values[15];
   }

   public final void set(Matrix4 other) {
      this.m00 = other.m00;
      this.m01 = other.m01;
      this.m02 = other.m02;
      this.m03 = other.m03;
      this.m10 = other.m10;
      this.m11 = other.m11;
      this.m12 = other.m12;
      this.m13 = other.m13;
      this.m20 = other.m20;
      this.m21 = other.m21;
      this.m22 = other.m22;
      this.m23 = other.m23;
      this.m30 = other.m30;
      this.m31 = other.m31;
      this.m32 = other.m32;
      this.m33 = other.m33;
   }

   public final void transform(float[] vector) {
      float x = this.m00 * vector[0] + this.m01 * vector[1] + this.m02 * vector[2] + this.m03 * vector[3];
      float y = this.m10 * vector[0] + this.m11 * vector[1] + this.m12 * vector[2] + this.m13 * vector[3];
      float z = this.m20 * vector[0] + this.m21 * vector[1] + this.m22 * vector[2] + this.m23 * vector[3];
      float w = this.m30 * vector[0] + this.m31 * vector[1] + this.m32 * vector[2] + this.m33 * vector[3];
      vector[0] = x;
      vector[1] = y;
      vector[2] = z;
      vector[3] = w;
   }

   private final void multiply(Matrix4 other) {
      float r00 = this.m00 * other.m00 + this.m01 * other.m10 + this.m02 * other.m20 + this.m03 * other.m30;
      float r01 = this.m00 * other.m01 + this.m01 * other.m11 + this.m02 * other.m21 + this.m03 * other.m31;
      float r02 = this.m00 * other.m02 + this.m01 * other.m12 + this.m02 * other.m22 + this.m03 * other.m32;
      float r03 = this.m00 * other.m03 + this.m01 * other.m13 + this.m02 * other.m23 + this.m03 * other.m33;
      float r10 = this.m10 * other.m00 + this.m11 * other.m10 + this.m12 * other.m20 + this.m13 * other.m30;
      float r11 = this.m10 * other.m01 + this.m11 * other.m11 + this.m12 * other.m21 + this.m13 * other.m31;
      float r12 = this.m10 * other.m02 + this.m11 * other.m12 + this.m12 * other.m22 + this.m13 * other.m32;
      float r13 = this.m10 * other.m03 + this.m11 * other.m13 + this.m12 * other.m23 + this.m13 * other.m33;
      float r20 = this.m20 * other.m00 + this.m21 * other.m10 + this.m22 * other.m20 + this.m23 * other.m30;
      float r21 = this.m20 * other.m01 + this.m21 * other.m11 + this.m22 * other.m21 + this.m23 * other.m31;
      float r22 = this.m20 * other.m02 + this.m21 * other.m12 + this.m22 * other.m22 + this.m23 * other.m32;
      float r23 = this.m20 * other.m03 + this.m21 * other.m13 + this.m22 * other.m23 + this.m23 * other.m33;
      float r30 = this.m30 * other.m00 + this.m31 * other.m10 + this.m32 * other.m20 + this.m33 * other.m30;
      float r31 = this.m30 * other.m01 + this.m31 * other.m11 + this.m32 * other.m21 + this.m33 * other.m31;
      float r32 = this.m30 * other.m02 + this.m31 * other.m12 + this.m32 * other.m22 + this.m33 * other.m32;
      float r33 = this.m30 * other.m03 + this.m31 * other.m13 + this.m32 * other.m23 + this.m33 * other.m33;
      this.m00 = r00;
      this.m01 = r01;
      this.m02 = r02;
      this.m03 = r03;
      this.m10 = r10;
      this.m11 = r11;
      this.m12 = r12;
      this.m13 = r13;
      this.m20 = r20;
      this.m21 = r21;
      this.m22 = r22;
      this.m23 = r23;
      this.m30 = r30;
      this.m31 = r31;
      this.m32 = r32;
      this.m33 = r33;
   }
}

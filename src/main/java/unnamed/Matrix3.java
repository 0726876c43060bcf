package unnamed;

/**
 * 3x3 matrix in 16.16 fixed point, stored row-major. Entries 2 and 5 hold the translation.
 */
public final class Matrix3 {

	private int[] values;	// 3x3 transformation matrix
	/* identity matrix */
	private static final int[] IDENTITY = 
		{FixedMath.FX_ONE, 0, 0, 
		 0, FixedMath.FX_ONE, 0, 
		 0, 0, FixedMath.FX_ONE};
	
	
	/** 
	 * default constructor 
	 */
	public Matrix3() {
		values = new int[9];
		reset();
	}

	
	public final void reset()
	{	
		System.arraycopy( IDENTITY, 0, values, 0, 9);
	}
	
	public final void set( Matrix3 m )
	{	
		// Copies the entries, so later changes to m do not affect this matrix.
		System.arraycopy( m.values, 0, values, 0, 9);
	}


	/**
	 * Post-multiplies, this = this × T(tx, ty), with tx and ty in 16.16. Products are formed in
	 * long, so only the final entry can overflow.
	 */
	public final void translate(int tx, int ty) {


		/* 
		 * Equivalent matrix multiplication:
		 *
		 *       0  1  tx        m0 m1 m2
		 * m' =  3  4  ty  *  m  m3 m4 m5
		 *       6  7  1         m6 m7 m8
		 * 
		 */

		values[2] += ((long)values[0] * tx + (long)values[1] * ty) >> FixedMath.FX_POINT;
		values[5] += ((long)values[3] * tx + (long)values[4] * ty) >> FixedMath.FX_POINT;
		values[8] += ((long)values[6] * tx + (long)values[7] * ty) >> FixedMath.FX_POINT;
    }
	
	/**
	 * Post-multiplies by a scale. Columns 0 and 1 are scaled by sx and sy, and the translation
	 * column is untouched.
	 */
	public final void scale(int sx, int sy) {

		/* 
		 * Equivalent matrix multiplication:
		 * 
		 *         sx  0  0         m0 m1 m2
		 * m  =     0  sy 0   *     m3 m4 m5
		 *          0  0  1         m6 m7 m8
		 *
		 */
		
		values[0] = (int) (((long)values[0] * sx) >> FixedMath.FX_POINT); //p00, FX
		values[1] = (int) (((long)values[1] * sy) >> FixedMath.FX_POINT); //p01, FX
		values[3] = (int) (((long)values[3] * sx) >> FixedMath.FX_POINT); //p10, FX
		values[4] = (int) (((long)values[4] * sy) >> FixedMath.FX_POINT); //p11, FX
		values[6] = (int) (((long)values[6] * sx) >> FixedMath.FX_POINT);
		values[7] = (int) (((long)values[7] * sy) >> FixedMath.FX_POINT);

	}
	
	/* optimized 2D version */
	public final void rotate( int radians ) 
	{
		// Zero leaves the matrix unchanged.
		if ( radians == 0 )
			return;
		
		int c = FixedMath.cos(radians);
		int s = FixedMath.sin(radians);

		long aux1;
		long aux2;

		// The old pair is kept in aux1/aux2 so that both new entries of a row use the values from
		// before the update.
		aux1 = values[0];
		aux2 = values[1];
		values[0] = (int)((aux1*c + aux2*s) >> FixedMath.FX_POINT); //p00, FX
	    values[1] = (int)((aux1*-s + aux2*c) >> FixedMath.FX_POINT); //p01, FX

	    aux1 = values[3];
		aux2 = values[4];
		values[3] = (int)((aux1*c + aux2*s) >> FixedMath.FX_POINT); //p10, FX
	    values[4] = (int)((aux1*-s + aux2*c) >> FixedMath.FX_POINT); //p11, FX

	    aux1 = values[6];
	 	aux2 = values[7];
		values[6] = (int)((aux1*c + aux2*s) >> FixedMath.FX_POINT);
	    values[7] = (int)((aux1*-s + aux2*c) >> FixedMath.FX_POINT);
	}

	
	/**
     * Matrix multiplication for a Matrix3 x Matrix3.
     *
     * The final matrix of dimension 3x3 is calculated and stored.
     * C = A*B
     */
	public final void multiply(Matrix3 mB )
	{
		 /* m1 = this, m2 = mB, ret = current object 
		  *  
		  *                  m1                m2        
		  *                                               
		  *    [ m0 m1 m2]                [ r0 r1 r2]
		  *    [ m3 m4 m5]     x          [ r3 r4 r5]
		  *    [ m6 m7 m8]                [ r6 r7 r8]
		  * 
		  *
		  */
      
		 long m0, m1, m2, m3, m4, m5, m6, m7, m8;
		 // All of this is copied to locals before any write, and mB is read into r0..r8 as well,
		 // so multiply(this) uses the original values throughout.
		 int  r0, r1, r2, r3, r4, r5, r6, r7, r8;
		
		 

		 m0 = values[0]; // fixed point
		 m1 = values[1];
		 m2 = values[2];
		 m3 = values[3];
		 m4 = values[4];
		 m5 = values[5];
		 m6 = values[6];
		 m7 = values[7];
		 m8 = values[8];
		  
		 
	     r0 = mB.values[0];
	     r1 = mB.values[1];
	     r2 = mB.values[2];
	     r3 = mB.values[3];
	 	 r4 = mB.values[4];
	 	 r5 = mB.values[5];
	 	 r6 = mB.values[6];
	 	 r7 = mB.values[7];
	 	 r8 = mB.values[8];
	 	 
	 	 // '+' binds tighter than '>>', so each row-column sum is shifted once, not per product.
	 	 values[0] = (int) (m0*r0 + m1*r3 + m2*r6  >> FixedMath.FX_POINT);
 		 values[1] = (int) (m0*r1 + m1*r4 + m2*r7  >> FixedMath.FX_POINT);
 		 values[2] = (int) (m0*r2 + m1*r5 + m2*r8  >> FixedMath.FX_POINT);
 		
 		 values[3] = (int) (m3*r0 + m4*r3 + m5*r6  >> FixedMath.FX_POINT);
 		 values[4] = (int) (m3*r1 + m4*r4 + m5*r7  >> FixedMath.FX_POINT);
 		 values[5] = (int) (m3*r2 + m4*r5 + m5*r8  >> FixedMath.FX_POINT);
 		
 		 values[6] = (int) (m6*r0 + m7*r3 + m8*r6  >> FixedMath.FX_POINT);
 		 values[7] = (int) (m6*r1 + m7*r4 + m8*r7  >> FixedMath.FX_POINT);
 		 values[8] = (int) (m6*r2 + m7*r5 + m8*r8  >> FixedMath.FX_POINT);
		    
	}//multiply=end
	
	/**
	 * Transforms numPoints interleaved (x, y) integer pairs in place, using only the first two
	 * rows, so points needs 2 × numPoints entries. With the identity, (3, 4) becomes 196608 after
	 * <<16, stays 196608, and shifts back to (3, 4). Results outside the short range wrap on the
	 * cast.
	 */
	public final void transformShorts(short[] points, int numPoints )
	{
		 int j = 0;
	     long m00 = values[0];
	     long m01 = values[1];
	     int m02 = values[2] ;
	 
	     long m10 = values[3];
	     long m11 = values[4];
	     int m12 = values[5] ;
	     
	     for(int i = 0; i < numPoints; ++i) 
	     {
	    	 // x,y
		     int x = points[j] << FixedMath.FX_POINT;
		     int y = points[j + 1] << FixedMath.FX_POINT;  
	         
	         // apply transform matrix
	         points[j] = (short)(((int)((m00 * x + m01 * y) >> FixedMath.FX_POINT) + m02 ) >> FixedMath.FX_POINT);
	         points[j + 1] = (short)(((int)((m10 * x + m11 * y) >> FixedMath.FX_POINT) + m12 ) >> FixedMath.FX_POINT);
	         j += 2;
         }
     

  }

}

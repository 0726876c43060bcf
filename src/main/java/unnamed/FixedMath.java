package unnamed;

/**
 * 16.16 fixed-point helpers. FX_ONE (65536) is 1.0, and angles are radians in the same format.
 */
public abstract class FixedMath {

    private FixedMath() {
    }

    /**
     * Fixed multiplication including >> FX_POINT.
     * Equivalent to multiplyFixed(a, b) = ((a * b) >> FX_POINT)
     */
    public final static int multiplyFixed(int a, int b) {
        // The long product avoids overflow before the shift. 2.0 × 3.0 = 131072 × 196608 >> 16 =
        // 393216 (6.0).
        return (int) (((long) a * b) >> FX_POINT);
    }

    /**
     * Fixed multiplication including >> (FX_POINT - 1).
     * Equivalent to multiplyFixed15(a, b) = ((a * b) >> (FX_POINT - 1))
     */
    public final static int multiplyFixed15(int a, int b) {
        // Shifting one bit less doubles the result compared with multiplyFixed.
        return (int) (((long) a * b) >> (FX_POINT-1));
    }



    /**
     * Fixed division. Equivalent to divideFixed(a, b) = a / b
     */
    public final static int divideFixed(int a, int b) {
        // Throws ArithmeticException when b is 0. 1.0 / 2.0 = (65536 << 16) / 131072 = 32768.
        return (int) (((long) a << FX_POINT) / b);
    }

    
    /**
     * Optimized dotProduct(v1, v2) for a vector of dimension 3x1.
     */
    public final static int dotProduct3(int[] v1, int[] v2) {
        return (int) (((long) v1[0] * v2[0] + (long) v1[1] * v2[1] + (long) v1[2] * v2[2]) >> FX_POINT);
    }

    
    /**
     * Fixed squared length: a*a + b*b, without the sqrt() of length2.
     */
    public final static int squaredLength2(int a, int b) {
        return (int) (((long) a * a + (long) b * b) >> FX_POINT);
    }

    /**
     * Vector length. Equivalent to length2(a, b) = sqrt(a*a + b*b)
     */
    public final static int length2(int a, int b) {
        // A length above about 181.0 overflows the int cast before sqrt is reached.
        return sqrt((int) (((long) a * a + (long) b * b) >> FX_POINT));
    }

  
    /**
     * Fixed squared norm of a vector of dimension 3.
     */
    public final static int squaredNorm3(int[] p) {
        return dotProduct3(p, p);
    }

    /**
     * Fixed squared norm for 4. 
     */
    public final static int squaredNorm4(int[] v) {
        return (int)(((long) v[0] * v[0] + (long) v[1] * v[1] + (long) v[2] * v[2] + (long) v[3] * v[3]) >> FX_POINT);
    }

    /**
     * Converts a fixed point angle expressed in degrees to radians
     */
    public final static int toRadians(final int degrees) {
        // 180.0 degrees (11796480) gives 11796480 × 1144 >> 16 = 205920, close to PI (205887).
        return multiplyFixed(degrees, RAD2FIXEDDEG);
    }

    /**
     * Wraps a fixed point angle in radians that lies outside [-PI,PI].
     */
    public final static int normalizeAngle(int angle) {
        if (angle > PI) {
            // Takes off as many periods as bring the angle back to [-PI,PI]. For example, 3·PI
            // (617661) becomes 205886 and 3.5·PI (720604) becomes -102946.
            angle -= Math.max(1, (angle + PI) / 411775) * 411775;
        } else if (angle < -PI) {
            angle += Math.max(1, (PI - angle) / 411775) * 411775;
        }
        return angle;
    }

    /**
     * Fixed point series approximation of the cosine, evaluated per quadrant of the angle.
     */
    public final static int cos(int angle) {
        int sign = angle >= 0 ? 1 : -1;
        // Scales 2·|angle| by 20861 into quarter turns. The & 0x3ffff mask keeps four of them: the
        // integer part picks the quadrant and the fraction becomes x. HALFPI maps to 65536, giving
        // quadrant 1 with x = 0. Only |angle| enters the computation.
        int turns = multiplyFixed(sign * angle << 1, 20861) & 0x3ffff;
        int quadrant = (turns >> FX_POINT) & 3;
        int x = turns & 0xffff;
        int quadrantSign = 1;
        if ((quadrant & 1) != 0) {
            quadrantSign = -1;
            x = FX_ONE - x;
        }
        if ((quadrant & 2) != 0) {
            quadrantSign = -quadrantSign;
        }
        int half = multiplyFixed(x, PI) >> 1;
        int sqr = multiplyFixed(half, half);
        int sqr2 = sqr << 1;
        int term = multiplyFixed(multiplyFixed(sqr, sqr2), FIXEDHALFONEOVERSIX);
        int term2 = multiplyFixed(multiplyFixed(sqr, term), 2185);
        // result is computed four times larger
        int big = (1 << (FX_POINT + 2)) - sqr2 + term - term2 + multiplyFixed(multiplyFixed(sqr, term2), 1170);
        // The series is evaluated four times larger for precision, and the >> 2 removes that scale
        // after the quadrant sign is applied.
        return (big * quadrantSign) >> 2;
    }
    
    private static final int[] ANGLE_TABLE = { 205525, 205375, 205260, 205163, 205077 };
    private static final int[] SMALL_ANGLE_TABLE = { 270, 512, 627, 724, 809 };
    /**
     * Returns PI/2 minus the arcsine series x + x³/6 + 3x⁵/40 + 15x⁷/336, which is the arccos of a
     * 16.16 value in [-1, 1]. 4915 and 2926 are 3/40 and 15/336 in 16.16.
     */
    private static int acosApprox(int x) {

        // boundary values
        if (x <= -FX_ONE) {
            return PI;
        }
        // Inputs -65535 to -65531 come from ANGLE_TABLE at index x + 65535.
        if ( (x + 65535) < ANGLE_TABLE.length) {
            return ANGLE_TABLE[x + 65535];
        }
        if (x >= FX_ONE) {
            return 0;
        }
        // Inputs 65531 to 65535 come from SMALL_ANGLE_TABLE at index 65535 - x.
        if ( (65535 - x) < SMALL_ANGLE_TABLE.length) {
            return SMALL_ANGLE_TABLE[65535 - x];
        }
        long xx = (long)x * x;
        
        // large values are mirrored through sqrt(1 - x^2)
        if (x > 46661) {
            // Above 46661 (about 0.712), arccos(x) = PI/2 - arccos(sqrt(1 - x²)) is used.
            // 4294967296 is 1.0 squared in the 32.32 scale of xx, and FX_ONEHALF rounds the shift.
            return HALFPI - acosApprox(sqrt((int)((4294967296L - xx + FX_ONEHALF) >> FX_POINT)));
        }
       
        // The mirrored case for negative x: arccos(x) = PI/2 + arccos(sqrt(1 - x²)).
        if (x < -46661) {
            return HALFPI + acosApprox(sqrt((int)((4294967296L - xx + FX_ONEHALF) >> FX_POINT)));
        }
        
        // series expansion around zero
        int x2 = (int)((xx + FX_ONEHALF) >> FX_POINT);
        int x3 = multiplyFixed(x, x2);
        int x5 = multiplyFixed(x3, x2);
        return -x - multiplyFixed(ONEOVERSIX, x3) - multiplyFixed(4915, x5) - multiplyFixed(2926, multiplyFixed(x5, x2)) + HALFPI;
        
    }

    /**
     * cos() shifted by HALFPI.
     */
    public final static int sin(int angle) {
        return cos(angle - HALFPI);
    }

    /**
     * Approximate response of Math.atan2().
     */
    public final static int atan2(int y, int x) {
        int length, angle, absX;

        // Axis cases skip the sqrt and the division; (0, 0) returns 0.
        if (y == 0) {
            return (x<0) ? PI : 0;
        }
        if (x == 0) {
            return (y<0) ? -HALFPI : HALFPI;
        }

        length = length2(y, x);
        absX = (x<0) ? -x : x;
        // |x| / length is the cosine of the angle to the x axis, so acosApprox gives an angle
        // in [0, PI/2] before the quadrant adjustment.
        angle = (length > 0) ? divideFixed(absX, length) : absX;
        angle = acosApprox(angle);

        // adjust to the quadrant
        if (y<0 && x<0) {
            angle = angle - PI;
        } else if (y<0 && x>0) {
            angle = -angle;
        } else if (y>0 && x<0) {
            angle = (PI - angle);
        }

        return angle;
    }

    /**
     * Approximate response of Math.sqrt().
     */
    public final static int sqrt(int s) {
        int guess, high, low;
        // handle negative values
        if (s < 0) {
            return 0;
        }
        // handle precalculated values in table
        if (s < SQRT_TABLE_SIZE) {
            // Raw inputs 0 to 47 come straight from the table.
            return SQRT_TABLE[s];
        }

        // scale small and large values
        int scaled = s;
        // Values below SQRT_TABLE_MAX are multiplied by 4 and values above 64.0 divided by 4. The
        // result is halved or doubled at the end, since sqrt(4s) = 2·sqrt(s).
        if (s < SQRT_TABLE_MAX) {
            scaled = (s << 2);
        } else if (s > 4194304) {
            scaled = (s >> 2);
        }

        // The search spans SQRT_TABLE_MAX to scaled/8 + 2.0, capped at 128.0, in a fixed 13 steps.
        // Inputs within about 0.005 of 1.0 use (scaled + 1.0) / 2 instead.
        if (scaled <= 65200 || scaled >= 65800) {
            // find proper bounds
            high = (scaled >> 3) + 131072;
            if (high > 8388608) {
                high = 8388608;
            }
            low = SQRT_TABLE_MAX;
            guess = (high + low) >> 1;
            // binary search
            for (int i = 0; i < 13; i++) {
                if (multiplyFixed(guess, guess) > scaled) {
                    high = guess;
                } else {
                    low = guess;
                }
                guess = (high + low) >> 1;
            }
        } else {
            // close to one
            guess = (scaled + FX_ONE) >> 1;
        }

        // undo the scaling
        if (s < SQRT_TABLE_MAX) {
            guess >>= 1;
        } else if (s > 4194304) {
            guess <<= 1;
        }

        return guess;
    }

	
    /**
     * Normalize a Vector3D of fixed point values between -1 and 1.  
     */
    public final static  void normalize3(int[] p)
    {
    	
		// A zero vector gets factor 0 and is then turned into (0, 0, 1.0) by the first branch
		// below. Any result lying on a single axis is snapped to exactly ±1.0.
		int len = FixedMath.sqrt(FixedMath.dotProduct3(p, p));
		int invLength = 0;
		if(len > 0) { 
			invLength = FixedMath.divideFixed(FX_ONE, len);
		}
		p[0] = FixedMath.multiplyFixed(p[0], invLength);
		p[1] = FixedMath.multiplyFixed(p[1], invLength);
		p[2] = FixedMath.multiplyFixed(p[2], invLength);
		// precision errors
		if(p[0] == 0 && p[1] == 0 && Math.abs(p[2]) != FX_ONE) {
			p[2] = p[2] < 0 ? -FX_ONE : FX_ONE;
		}
		else if(p[0] == 0 && p[2] == 0  && Math.abs(p[1]) != FX_ONE) {
			p[1] = p[1] < 0 ? -FX_ONE : FX_ONE;
		}
		else if (p[1] == 0 && p[2] == 0 && Math.abs(p[0]) != FX_ONE) {
			p[0] = p[0] < 0 ? -FX_ONE : FX_ONE;
		}
    }
    
	
	/**
	 * Returns a value between 0 and (1 << FX_POINT) according to a Hermite interpolation
	 */
    public final static int smoothstep(int a, int b, int x)
    {
    	// When b <= a, every x is caught by one of these two checks, so the division below never
    	// sees zero.
    	if ( x < a )
        	return 0;
    	if ( x >= b )
    		return (1 << FX_POINT) ;

        x = divideFixed(x - a, b - a);
        // Computes 3t² - 2t³. With t = 0.5 (32768), this gives 0.75 - 0.25 = 0.5.
        return -2 * multiplyFixed(multiplyFixed(x,x),x) + multiplyFixed(x,x) * 3;        	
    }
    
    /**
     * Returns a/b , with 0 as min bound and (1 << FX_POINT) as max bound
     */
    public static int ratio(int a, int b, int x)
    {
    	if ( x < a )
        	return 0;
    	
    	if ( x >= b )
    		return (1 << FX_POINT);

        // Uses the same guards as smoothstep. With a = 0, b = 4.0 and x = 1.0 the result is 16384.
        return FixedMath.divideFixed(x - a,b - a);
    	
    }

    /**
     * Same as atan2(y, x).
     */
    public final static int angleOf(int y, int x) {
        return atan2(y, x);
    }

    /**
     * Linear interpolation from a to b by the fixed point factor t.
     */
    public static int lerp(int a, int b, int t) {
        // t = 0 gives a, FX_ONE gives b, and 32768 gives the midpoint.
        return a + multiplyFixed(b - a, t);
    }

	/* constants */
    /** Maximum range of result from a sin() or cos() function. */
    public static final int FX_ONE = 65536;			
    public static final int FX_ONEHALF = 32768;		
    public static final int PI = 205887;
    public static final int HALFPI = 102944;
    public static final int RAD2FIXEDDEG = 1144;
    public static final int ONEOVERSIX = 10923;
    public static final int FIXEDHALFONEOVERSIX = 5461;
    /**
     * FX_ONE, FX_ONEHALF, PI, HALFPI and the other scaled constants assume 16 fractional bits, so
     * they must change together with this.
     */
    public static final int FX_POINT = 16;


    /**
     * Entry k is 256·sqrt(k) rounded, the 16.16 square root of raw value k. For example, entry 4
     * is 512.
     */
    private static final int[] SQRT_TABLE = {
        0,    256,  362,  443,  512,  572,  627,  677, 
        724,  768,  810,  849,  887,  923,  958,  991, 
        1024, 1056, 1086, 1116, 1145, 1173, 1201, 1227, 
        1254, 1280, 1305, 1330, 1355, 1378, 1402, 1425, 
        1448, 1471, 1493, 1515, 1536, 1557, 1578, 1599, 
        1619, 1639, 1659, 1679, 1698, 1717, 1736, 1755, 
    };
    
    private static final int SQRT_TABLE_SIZE = SQRT_TABLE.length;
    /**
     * This is the value of the last entry (1755), not a size. sqrt uses it as an input threshold
     * and as the lower search bound.
     */
    private static final int SQRT_TABLE_MAX = SQRT_TABLE[SQRT_TABLE_SIZE - 1];

}

package com.lanrefen.pso;

import android.opengl.Matrix;

import net.sourceforge.jswarm_pso.FitnessFunction;

/**
 * Fitness for the swarm: mean squared distance between the unit vectors that matched front and
 * back points map to, for a candidate of 8 parameters.
 */
public class CustomFunction extends FitnessFunction {

	// core part for calibration

	private int CorNum = 0;
	private static double FOV = 1.0;
	private static double R = 3648;
	private static double[] xy0 = {0,0};
	private static double[] xy1 = {3648,0};

	/**
	 * Per pair, uvs0 holds the front point and uvs1 the back point, each stored with its two
	 * values swapped.
	 */
	private double[][] uvs0, uvs1;

	public void setCorrespondences(double[][] b){
		//add corresponding points (2*2) to the core lib

		CorNum = b.length;

		uvs0 = new double[CorNum][2];
		uvs1 = new double[CorNum][2];

		// Each row of b is {fy,fx,by,bx}, so columns 1,0 give the front point and 3,2 the back
		// point.
		for (int i=0;i<CorNum;i++){		//back 2 front

			uvs0[i][0] = b[i][1];		//view angle for sphere 0
        		uvs0[i][1] = b[i][0];

        		uvs1[i][0] = b[i][3];		//view angle for sphere 1
        		uvs1[i][1] = b[i][2];

		}
	}


	/**
	 * Fourth-degree polynomial in the normalized radius, scaled by gain; with gain 1, x=1 gives
	 * about 1.075, slightly past the rim.
	 */
	private double inv_gain_calc(double x,double gain){
		//equiangular with INE
		double[] coeff={0.137587,0.221408779,-0.38741714,1.1039452188};
		return (coeff[0]*Math.pow(x,4)+coeff[1]*Math.pow(x,3)+coeff[2]*Math.pow(x,2)+coeff[3]*Math.pow(x,1))*gain;
	}

	private double[] ForwardFish2Eq(double[] xy,double[] center,boolean front,double[] euler,double gain){

		//-----------------------------------------------------------------
		// convert fish-eye x,y pixel to spherical vector
		// these are the same on actual sphere

		double xx,yy;

		// center is {cx, cy, radius}; offsets are normalized so the image circle's rim sits at
		// distance 1.
		yy = (xy[1]-center[1])/center[2];	// y, x, r
		xx = (xy[0]-center[0])/center[2];

		if(front)yy *= -1.0;		// flip y axis

		// theta is the azimuth around the lens axis; phy is the angle off the axis, with PI/2
		// reached where the polynomial returns 1.
		double theta = Math.atan2(xx,-yy);
		double phy = inv_gain_calc(Math.sqrt(xx*xx+yy*yy),gain)*Math.PI/2.0;
		double[] vxyz = {0.0,0.0,0.0};

		vxyz[0]=Math.sin(phy)*Math.cos(theta);
		vxyz[1]=Math.cos(phy);
		vxyz[2]=Math.sin(phy)*Math.sin(theta);

		// Only the front lens is rotated; the back vector stays in its own frame as the reference.
		if(!front)return(vxyz);

		// The y component is negated so the front lens points opposite the back one.
		vxyz[1]=-vxyz[1];

		//-----------------------------------------------------------------
		// return rotated vector

		double[] rotatedxyz = {0.0,0.0,0.0};

		float[] mat = new float[16];
		float[] invmat = new float[16];

		// Rotations compose in the order yaw, pitch, roll about x, z, y; the angles are in
		// degrees, as Matrix expects.
		Matrix.setRotateM(mat, 0, (float)euler[2], (float)1.0, (float)0.0, (float)0.0);	//yaw
		Matrix.rotateM(mat, 0, (float)euler[1], (float)0.0, (float)0.0, (float)1.0);	//pitch
		Matrix.rotateM(mat, 0, (float)euler[0], (float)0.0, (float)1.0, (float)0.0);	//roll

		Matrix.invertM(invmat, 0, mat, 0);

		// invmat is column-major, so row i of the inverse is read as indices i*4+0..2; this
		// applies the inverse rotation.
		for(int i=0;i<3;i++){
			rotatedxyz[i] = vxyz[0]*invmat[i*4+0]+vxyz[1]*invmat[i*4+1]+vxyz[2]*invmat[i*4+2];
		}

		return(rotatedxyz);

	}

    	@Override
        public double evaluate(double[] p) {

        	// p is {dx0,dy0,dx1,dy1,dgain,roll,pitch,yaw}: offsets are added to nominal centers
        	// that sit R/2 into each half.
        	double xx0 = xy0[0]+p[0];
        	double yy0 = xy0[1]+p[1];
        	double xx1 = xy1[0]+p[2];
        	double yy1 = xy1[1]+p[3];
		double gain = FOV+p[4];

        	// Swapped y/x order matches the swapped storage in uvs0/uvs1; with zero offsets front
        	// center is (1824,1824), back (1824,5472), radius 1824.
        	double[] frontcntrd = {yy0+R/2.0,xx0+R/2.0,R/2.0};
        	double[] backcntrd = {yy1+R/2.0,xx1+R/2.0,R/2.0};

		double[] ea0 = {0.0,0.0,0.0};
		double[] ea1 = {p[5],p[6],p[7]};

        	double[] uv0,uv1;
		double score=0;

    		for (int i=0;i<CorNum;i++){

			// calc angle from x,y point

			uv0 = ForwardFish2Eq(uvs0[i], frontcntrd, false, ea0, gain);
			uv1 = ForwardFish2Eq(uvs1[i], backcntrd, true, ea1, gain);

			// mean square error

			for(int j=0;j<3;j++)score += (uv0[j]-uv1[j])*(uv0[j]-uv1[j]);

    		}

    		// With CorNum 0 this yields NaN (0/0).
    		return(score/CorNum);	// total / # of data
	}

}

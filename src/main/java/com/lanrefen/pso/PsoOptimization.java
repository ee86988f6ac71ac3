/*
 * Runs a particle swarm search over eight calibration offsets and keeps the best accepted result
 * across calls. Each execute call builds a fresh 1000-particle swarm over the CustomFunction cost
 * and evolves it 100 times inside the box chosen by the current level. The lowest accepted score
 * and its position persist in the instance, so repeated calls can only lower opt_score.
 * setOptimizationLevel picks the box and whether pinned results are rejected; level 0 is the state
 * set by the constructor.
 */
package com.lanrefen.pso;

import android.util.Log;

import net.sourceforge.jswarm_pso.Swarm;

public class PsoOptimization {

	private double[] max_pos,min_pos,max_pos_wide,min_pos_wide;
	private double dxy,dr,dxy2,dr2;
	/**
	 * Starts high so the first accepted run with a lower score is stored.
	 */
	private double opt_score = 9999999;
	/**
	 * execute reports success only once the stored best score drops below this.
	 */
	private static double max_score = 0.0001;
	private double[] opt_pos;

	private int mlevel;
	public static int MAX_LEVEL = 1;

	private boolean MIN_MAX_INVALID,MIN_MAX_WIDE;

	public PsoOptimization(){

		dxy = 30.0;		// 30 pixel,x,y
		dr = 2.0;		// 2 degree,roll,pitch,yaw
		// Bound order follows CustomFunction.evaluate: four center pixel offsets, a gain offset,
		// then three rotation angles in degrees.
		max_pos = new double[]{dxy,dxy,dxy,dxy,0.1,dr,dr,dr};
		min_pos = new double[]{-dxy,-dxy,-dxy,-dxy,-0.1,-dr,-dr,-dr};

		dxy2 = dxy*2.0;	// 60 for wide search
		dr2 = dr/2.0;	// 1 for wide
		// The level 1 box doubles the pixel range but halves the angle range.
		max_pos_wide = new double[]{dxy2,dxy2,dxy2,dxy2,0.1,dr2,dr2,dr2};
		min_pos_wide = new double[]{-dxy2,-dxy2,-dxy2,-dxy2,-0.1,-dr2,-dr2,-dr2};

		mlevel = 0;

		MIN_MAX_INVALID = true;
		MIN_MAX_WIDE = false;

	}

	public boolean execute(double[][] corr){

		CustomFunction function = new CustomFunction();
		CustomParticle particle = new CustomParticle();

		function.setMaximize(false);
		function.setCorrespondences(corr);

		Swarm swarm = new Swarm(1000,particle, function);

		if(MIN_MAX_WIDE){
			swarm.setMaxPosition(max_pos_wide);
			swarm.setMinPosition(min_pos_wide);
		}else{
			swarm.setMaxPosition(max_pos);
			swarm.setMinPosition(min_pos);
		}

		for (int i = 0; i < 100; i++) {
			swarm.evolve();
			Log.d("pso", "fitness score=" + String.valueOf(swarm.getBestFitness()));
		}

		Log.d("pso", swarm.toStringStats());

		double score = swarm.getBestFitness();
		double[] param = swarm.getBestPosition();

		boolean inside = true;

		// A best position on or beyond an edge counts as pinned, and the run is rejected without
		// touching the stored optimum.
		if(MIN_MAX_INVALID){
			for(int i=0;i<param.length;i++){
				if(MIN_MAX_WIDE){
					if(param[i]>=max_pos_wide[i] || param[i]<=min_pos_wide[i]){
						inside = false;
					}
				}
				else{
					if(param[i]>=max_pos[i] || param[i]<=min_pos[i]){
						inside = false;
					}
				}
			}
		}

		if(!inside)return false;

		if(score<opt_score){
			opt_score = score;
			opt_pos = param;
		}

		// Tests the stored optimum rather than this run's score, so an earlier good run keeps
		// later calls returning true.
		if(opt_score<max_score)return true;

		return false;

	}

	public double[] getOptimizedParams(){
		return opt_pos;
	}

	/**
	 * Only levels 0 and 1 change the flags; any other value stores mlevel but keeps the previous
	 * box and check.
	 */
	public void setOptimizationLevel(int x){		//from 0 to MAX
		mlevel = x;
		if(mlevel==0){
			MIN_MAX_INVALID=true;
			MIN_MAX_WIDE = false;
		}

		if(mlevel==1){
			MIN_MAX_INVALID=false;
			MIN_MAX_WIDE = true;
		}
	}

}

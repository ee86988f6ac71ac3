/*
 * Stand-in for the JSwarm-PSO library's FitnessFunction, which no package registry here serves:
 * the score that a Swarm minimizes or maximizes.
 */
package net.sourceforge.jswarm_pso;

public abstract class FitnessFunction {

	private boolean maximize = true;

	/** The score of one position. */
	public abstract double evaluate(double[] position);

	public void setMaximize(boolean maximize) {
		this.maximize = maximize;
	}

	/** True when fitness a is better than fitness b in the direction set by setMaximize. */
	boolean isBetter(double a, double b) {
		return maximize ? a > b : a < b;
	}
}

/*
 * Stand-in for the JSwarm-PSO library's Particle, which no package registry here serves: one
 * member of a Swarm with its position, velocity and the best position it has seen.
 */
package net.sourceforge.jswarm_pso;

public class Particle {

	final double[] position;
	final double[] velocity;
	final double[] bestPosition;
	double bestFitness = Double.NaN;

	public Particle(int dimension) {
		position = new double[dimension];
		velocity = new double[dimension];
		bestPosition = new double[dimension];
	}
}

/*
 * Stand-in for the JSwarm-PSO library's Swarm, which no package registry here serves: a particle
 * swarm optimizer. Particles start at random within [min, max]; each evolve moves every particle
 * by its inertia and random pulls toward its own best and the swarm's best position, keeps it
 * within the bounds, and updates both bests.
 */
package net.sourceforge.jswarm_pso;

import java.util.Arrays;
import java.util.Random;

public class Swarm {

	private static final double INERTIA = 0.72;
	private static final double PARTICLE_INCREMENT = 1.49;
	private static final double GLOBAL_INCREMENT = 1.49;

	private final Particle[] particles;
	private final FitnessFunction fitnessFunction;
	private final Random random = new Random();
	private double[] maxPosition, minPosition;
	private double[] bestPosition;
	private double bestFitness = Double.NaN;
	private int evolutions = 0;

	public Swarm(int numberOfParticles, Particle sample, FitnessFunction fitnessFunction) {
		this.fitnessFunction = fitnessFunction;
		particles = new Particle[numberOfParticles];
		for (int i = 0; i < numberOfParticles; i++) {
			particles[i] = new Particle(sample.position.length);
		}
	}

	public void setMaxPosition(double[] maxPosition) {
		this.maxPosition = maxPosition.clone();
	}

	public void setMinPosition(double[] minPosition) {
		this.minPosition = minPosition.clone();
	}

	public double getBestFitness() {
		return bestFitness;
	}

	public double[] getBestPosition() {
		return bestPosition.clone();
	}

	/** One step of the swarm; the first call also places the particles at random. */
	public void evolve() {
		if (bestPosition == null) {
			for (Particle p : particles) {
				for (int d = 0; d < p.position.length; d++) {
					double range = maxPosition[d] - minPosition[d];
					p.position[d] = minPosition[d] + random.nextDouble() * range;
					p.velocity[d] = (random.nextDouble() - 0.5) * range;
				}
				update(p);
			}
		}
		for (Particle p : particles) {
			for (int d = 0; d < p.position.length; d++) {
				double range = maxPosition[d] - minPosition[d];
				double v = INERTIA * p.velocity[d]
						+ PARTICLE_INCREMENT * random.nextDouble() * (p.bestPosition[d] - p.position[d])
						+ GLOBAL_INCREMENT * random.nextDouble() * (bestPosition[d] - p.position[d]);
				p.velocity[d] = Math.max(-range, Math.min(range, v));
				p.position[d] += p.velocity[d];
				if (p.position[d] > maxPosition[d] || p.position[d] < minPosition[d]) {
					p.position[d] = Math.max(minPosition[d], Math.min(maxPosition[d], p.position[d]));
					p.velocity[d] = 0;
				}
			}
			update(p);
		}
		evolutions++;
	}

	private void update(Particle p) {
		double fitness = fitnessFunction.evaluate(p.position);
		if (Double.isNaN(p.bestFitness) || fitnessFunction.isBetter(fitness, p.bestFitness)) {
			p.bestFitness = fitness;
			System.arraycopy(p.position, 0, p.bestPosition, 0, p.position.length);
		}
		if (bestPosition == null || fitnessFunction.isBetter(fitness, bestFitness)) {
			bestFitness = fitness;
			bestPosition = p.position.clone();
		}
	}

	public String toStringStats() {
		return "Evolutions: " + evolutions + "\nBest fitness: " + bestFitness
				+ "\nBest position: " + Arrays.toString(bestPosition);
	}
}

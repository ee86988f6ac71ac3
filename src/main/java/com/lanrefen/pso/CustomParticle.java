package com.lanrefen.pso;

import net.sourceforge.jswarm_pso.Particle;

public class CustomParticle extends Particle {

    /**
     * Particle with 8 dimensions: four center offsets, gain and three rotation angles.
     */
    public CustomParticle() {
        // The dimension count must match the length of p read in CustomFunction.evaluate.
        super(8);
    }


}

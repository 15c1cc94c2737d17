/*
 * Cubic easing curves. Each method maps a time between 0 and duration to a value that moves from
 * begin to begin + change along a cube of the time fraction, with in, out and mirrored in-out
 * shapes.
 */
package com.bririnex.imagezoom.easing;

public class Cubic implements Easing {

	@Override
	public double easeIn(double time, double begin, double change, double duration) {
		// Example: time 5, duration 10, begin 0, change 100 gives 0.5 cubed times 100, which is
		// 12.5.
		return change * (time /= duration) * time * time + begin;
	}

	@Override
	public double easeInOut(double time, double begin, double change, double duration) {
		// The duration is split into halves, so time becomes 0..2. Below 1 the curve accelerates;
		// above it time is shifted by 2 so the result reaches begin + change when time equals
		// duration.
		if ((time /= duration / 2) < 1) {
			return ((change / 2) * time * time * time + begin);
		}
		return (change / 2 * ((time -= 2) * time * time + 2) + begin);
	}

	@Override
	public double easeOut(double time, double begin, double change, double duration) {
		return change * ((time = time / duration - 1) * time * time + 1) + begin;
	}

}

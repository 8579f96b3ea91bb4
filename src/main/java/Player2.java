import javax.microedition.lcdui.Image;

public final class Player2 extends AnimSprite {

	public Player2(Image image, int width, int height) {
		super(image, width, height);
		reset(0);
	}

	// initialise sprite's properties
	public final void reset(int action) {
		// Action 0 is a full reset, 1 costs a life, and 2 only refills the timer; any other value
		// changes none of these three.
		if (action == 0) { lives = 0; age = 0; timer = 30; }
		else if (action == 1) { lives--; age = 0; timer = 30; }
		else if (action == 2) timer = 30;

		points = 20;
		deathState = flashTimer = shieldTimer = specialTimer = bonusTimer = blinkFrame = deathTimer = 0;
		onGround = hurt = attacking = falling = flashing = shielded = bonused = blinking = false;
		facingRight = true;
		moved = false;
		frameHeight = 16;
	}


	public final void update() {
		// Once the health points reach zero, the death state is set; reset puts them back to 20.
		if (points <= 0) deathState = 1;

		if(flashing) 
			flashTimer++;

		if(shielded) 
			specialTimer++;

		if(bonused) 
			bonusTimer++;

		if (deathState == 1) { 
			deathTimer++; 
		} else { 
			// Age stops growing during death and never goes past 200.
			if (age < 200) age++; else age = 200; 
			}

		if (blinking ==true) { 
			blinkFrame++; 
			
			// A blink lasts eight updates, then it ends.
			if(blinkFrame == 8) { 
				blinkFrame = 0; 
				blinking = false;	
			} 
		}

		// Cleared on every update, so this flag covers only the current step.
		moved = false;
	}

	public int frameWidth = 16, frameHeight = 16;

	public boolean onGround, hurt = false, attacking = false, falling = false, facingRight = true, moved = false, flashing = false, 
	shielded = false, bonused = false, blinking; 

	public int lives, timer, points, deathState, flashTimer, shieldTimer, specialTimer, bonusTimer, blinkFrame;

	public int deathTimer, age;
}    //  class Player2

import javax.microedition.lcdui.Image;

public final class Player2 extends AnimSprite {

	public Player2(Image image, int width, int height) {
		super(image, width, height);
		reset(0);
	}

	// initialise sprite's properties
	public final void reset(int action) {
		// Action 0 is a full reset, 1 costs a life, and 2 only refills the darts; any other value
		// changes none of these three.
		if (action == 0) { lives = 0; charge = 0; darts = 30; }
		else if (action == 1) { lives--; charge = 0; darts = 30; }
		else if (action == 2) darts = 30;

		points = 20;
		deathState = slashTimer = speedY = specialTimer = throwTimer = blinkFrame = deathTimer = 0;
		facingLeft = jumping = rising = climbing = slashing = shielded = throwing = blinking = false;
		onGround = true;
		moved = false;
		frameHeight = 16;
	}


	public final void update() {
		// Once the health points reach zero, the death state is set; reset puts them back to 20.
		if (points <= 0) deathState = 1;

		if(slashing) 
			slashTimer++;

		if(shielded) 
			specialTimer++;

		if(throwing) 
			throwTimer++;

		if (deathState == 1) { 
			deathTimer++; 
		} else { 
			// The charge stops growing during death and never goes past 200.
			if (charge < 200) charge++; else charge = 200; 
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

	public int maxSpeed = 16, frameHeight = 16;

	public boolean facingLeft, jumping = false, rising = false, climbing = false, onGround = true, moved = false, slashing = false, 
	shielded = false, throwing = false, blinking; 

	public int lives, darts, points, deathState, slashTimer, speedY, specialTimer, throwTimer, blinkFrame;

	public int deathTimer, charge;
}    //  class Player2

package app.text;

public class Dimensions {

	// fields
	
	public int start = 0, step = 1;

	// construction
	
	public Dimensions(int mode) {
		if (mode == 1) {
			step = 3;
		} // if
	} // constructor
	
} // Dimensions

// Stand-in for the framework's obfuscated vector (kairo.android.e.a.b_2, GameScreen.java): three values a, b, c; a() adds, b() sets.
package kairo.android.e.a;

public class b_2 {

	public float a;
	public float b;
	public float c;

	public void a(float a, float b, float c) {
		this.a += a;
		this.b += b;
		this.c += c;
	}

	public void b(float a, float b, float c) {
		this.a = a;
		this.b = b;
		this.c = c;
	}
}

package jalsanor.hamastars.ebook.Interface;

/**
 * A page object that plays its own animation when its page has no animation group.
 * ImageSection triggers it with a mode: "Auto" when the page is shown, "Play" when the page's
 * animations are played, "Shake" when the device is shaken and "Blow" when the user blows into
 * the microphone. startGroupAnimation plays what belongs to a tapped group tag.
 */
public interface AnimationObject {

	/*
	 *   void startAnimation(String)
	 *
	 *   依觸發方式("Auto"、"Play"、"Shake"、"Blow")播放動畫
	 */
	public void startAnimation(String mode);

	/*
	 *   void startGroupAnimation(String)
	 *
	 *   播放屬於此群組tag的動畫
	 */
	public void startGroupAnimation(String groupTag);

	/*
	 *   void stopAnimation()
	 *
	 *   停止動畫
	 */
	public void stopAnimation();

}

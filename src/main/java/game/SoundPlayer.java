/*
 * Plays the game's music and sound effects through the MIDP media API. playSound ignores requests
 * when muted and skips some ids. On first use it builds five effect players. For any other id it
 * replaces the single static music player with a freshly loaded one and then starts it. Because
 * currentPlayer is static, stopSound works without an instance and every instance shares one
 * track. applyVolume pushes the volume setting to each player that exists.
 */
package game;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// 播放音乐与音效的类
final class SoundPlayer
{
	private static Player currentPlayer;
	private GameScreen owner;
	// 0代表关闭音乐与音效，3代表正常音响
	public int volume = 3;
	/**
	 * Controls fetched in applyVolume; slot i belongs to players[i].
	 */
	private VolumeControl currentVolume;
	private VolumeControl[] volumeControls = new VolumeControl[5];
	// 如果为true，播放声音
	private boolean pending;
	boolean loop;
	int soundId;
	/**
	 * Effect players made on the first playSound; slots 0 to 4 hold ids 4, 3, 7, 9 and 2 in that
	 * order.
	 */
	private Player[] players;

	public SoundPlayer(GameScreen owner)
	{
		this.owner = owner;
	}

	// 根据设定情况，调整音响大小
	public final void applyVolume()
	{
		// (3 + 1) * 25 = 100
		int level = 25 * (volume + 1);
		// The level rises in steps of 25, so volume 0 gives 25. Any exception is printed, and
		// controls not yet reached keep their old level.
		try
		{
			for (int i = 0; i < 5; ++i)
			{
				if (this.players[i] != null)
				{
					this.volumeControls[i] = (VolumeControl) this.players[i].getControl("VolumeControl");
					this.volumeControls[i].setLevel(level);
				}
			}
			if (currentPlayer != null)
			{
				this.currentVolume = (VolumeControl) currentPlayer.getControl("VolumeControl");
				this.currentVolume.setLevel(level);
			}
			return;
		}
		catch (Exception ex)
		{
			System.out.println("player.setVolumeLevel..EX:" + ex.toString());
			return;
		}
	}

	// 根据资源名创建 player，先找 .mid，找不到再找 .wav
	private Player createPlayer(String musicName)
	{
		Player player = null;
		try
		{
			String fileName = musicName + ".mid";
			InputStream resourceStream = getClass().getResourceAsStream(fileName);
			// Format 0 means MIDI and 1 means WAV. Any exception, such as neither file existing,
			// ends in a null player.
			byte format = 0;
			if (resourceStream == null)
			{
				fileName = musicName + ".wav";
				resourceStream = getClass().getResourceAsStream(fileName);
				format = 1;
			}

			switch (format)
			{
				case 0:
					player = Manager.createPlayer(resourceStream, "audio/midi");
					break;
				default:
					player = Manager.createPlayer(resourceStream, "audio/x-wav");
					break;
			}
		}
		catch (Exception ex)
		{
			player = null;
		}
		return player;
	}

	/**
	 * 播放声音
	 * 
	 * @param soundId 声音编号
	 * @param loop 是否重复播放
	 */
	public final void playSound(int soundId, boolean loop)
	{
		// 0代表不播放音乐与音效
		if (volume == 0)
		{
			return;
		}
		if (soundId == 2)
		{
			return;
		}
		// 如果player[]数组暂时为空
		if (this.players == null)
		{
			// 那么就创建这一组players
			this.players = new Player[5];
			this.players[0] = createPlayer("/snd/4");
			this.players[1] = createPlayer("/snd/3");
			this.players[2] = createPlayer("/snd/7");
			this.players[3] = createPlayer("/snd/9");
			this.players[4] = createPlayer("/snd/2");
		}
		// 标记有待播放的声音
		this.pending = true;
		// These fields record the request even for ids that return just below.
		this.loop = loop;
		// 声音编号
		this.soundId = soundId;

		// 编号 1、22、15 不播放
		if (soundId == 1)
		{
			return;
		}
		if (soundId == 22)
		{
			return;
		}
		if (soundId == 15)
		{
			return;
		}

		// 不是 4、3、7、9、2 号音效时，重新创建当前音乐的 player
		if (soundId != 4 && soundId != 3 && soundId != 7 && soundId != 9 && soundId != 2)
		{
			// Only one music track is held at a time: the old player is stopped and closed before
			// the new resource is loaded.
			if (currentPlayer != null)
			{
				try
				{
					// 首先停止currentPlayer对应的音乐
					stopSound();
					// 释放资源
					currentPlayer.close();
					// 将currentPlayer置为空
					currentPlayer = null;
					// 垃圾回收
					System.gc();
				}
				catch (Exception ex)
				{
				}
			}
			// 重新设置currentPlayer
			currentPlayer = createPlayer("/snd/" + soundId);
			// 循环播放时设置为无限循环，否则只播放一次
			if (currentPlayer != null)
			{
				currentPlayer.setLoopCount(this.loop ? -1 : 1);
			}
		}
		if (this.pending)
		{
			this.pending = false;
			// Exceptions from starting are swallowed, so a sound that fails stays silent.
			try
			{
				// 音效使用预先创建的 player，其余播放当前音乐
				switch (this.soundId)
				{
					case 4:
						this.players[0].start();
						break;

					case 3:
						this.players[1].start();
						break;

					case 7:
						this.players[2].start();
						break;

					case 9:
						this.players[3].start();
						break;

					case 2:
						this.players[4].start();
						break;

					default:
						if (currentPlayer != null)
						{
							currentPlayer.prefetch();
							currentPlayer.realize();
							currentPlayer.start();
						}
				}
			}
			catch (Exception ex)
			{
			}
		}
	}

	//  停止声音播放
	public static void stopSound()
	{
		if (currentPlayer == null)
		{
			return;
		}
		try
		{
			// 判断当前状态是否为播放中
			if (currentPlayer.getState() == Player.STARTED)
			{
				currentPlayer.stop();
			}
			// Deallocate frees the player's resources but leaves it open, so playSound can still
			// close it later.
			currentPlayer.deallocate();
		}
		catch (Exception ex)
		{
			System.out.println(ex);
		}
	}
}

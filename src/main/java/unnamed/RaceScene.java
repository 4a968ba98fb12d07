/*
 * Runs one race from level load to the result screen. tick drives a state machine (load 0,
 * countdown 65, racing 194/195, paused 197, result 70, exit 4) and a separate one-second countdown
 * `stage`, while render paints whichever of these is active on top of the sprite layer. States
 * with bit 0x40 set draw the race view, and states with both 0xC0 bits set run updateFrame. Each
 * racing frame steers opponents and player, resolves tile walls and truck contacts, applies damage
 * and handles wrecks and respawns, mostly through static data in GameData. onKey, onPointer and
 * pause change state and input between ticks, and pauseTime carries the pause length back into
 * raceStart.
 */
package unnamed;

import fensaro.ToughTrucks;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceScene implements GameState {
    /**
     * Draws the HUD: the health bar at x 3 with width 30, then either per-truck progress bars
     * (head-to-head) or three rank icons with lives counts, and finally the damage flash border.
     */
    public final void drawRaceStatus(Graphics g) {
        byte[] array = GameCanvas.getData(0);
        drawHealthBar(g, 3, 30);
        if (GameConfig.headToHead) drawProgressBars(g, 98, 30);
        else {
            // Slots 1 to 3 are laid out from the right edge: posX = screenWidth - (width + 8) *
            // slot, so with width 16 and screenWidth 176 the icons land at 152, 128 and 104.
            for (int slot = 1; slot < 4; ++slot) {
                AnimatedSprite indicator = null;
                switch (slot) {
                    case 1:
                        indicator = GameConfig.rank1Sprite;
                        break;
                    case 2:
                        indicator = GameConfig.rank2Sprite;
                        break;
                    case 3:
                        indicator = GameConfig.rank3Sprite;
                        break;
                    default:
                        break;
                }
                indicator.frame = 3;
                indicator.posX = GameConfig.screenWidth - (indicator.width + 8) * slot;
                indicator.posY = 2;
                indicator.draw(g);
                // The current GfxUtil index is saved, switched to 3 for the lives text and
                // restored, so the caller's setting survives the loop.
                int n = GfxUtil.getCurrentIndex();
                GfxUtil.setCurrentIndex(3);
                // The text slot for the count is located through the short at entry 212 of data
                // block 0; it is blanked with two spaces before the lives value of slot - 1 is
                // written into it.
                short n3 = GfxUtil.readShortAt(array, 0, 212);
                GfxUtil.writeString("  ", array, n3);
                GfxUtil.writeInt(GameData.lives[slot - 1], array, n3);
                // The count is drawn 2 pixels right of the icon, at y 4.
                GfxUtil.drawText(g, array, n3, indicator.posX + indicator.width + 2, 4, 0);
                GfxUtil.setCurrentIndex(n);
            }
        }
        drawFlashBorder(g);
        
    }

    /**
     * Milliseconds since the wreck trail started, used by updateTruckState to hide a wrecked truck
     * after 500 ms; one field shared by all three trucks and reset on each respawn.
     */
    private long idleTime;
    /**
     * Horizontal clamp for the camera offset; initState computes canvasWidth * 0 / 100 / 2, which
     * is 0, so steerCamera always clamps cameraX to 0.
     */
    private int cameraLimitX;
    private int cameraLimitY;
    /**
     * Camera offsets subtracted from the focus truck's centre in steerCamera; they ease toward
     * zero or drift with the truck's cell offset each frame.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Truck the camera follows; startStage sets it to the player's truck.
     */
    private Truck focusTruck;
    /**
     * 0 while racing, 1 or 2 selects the pause panel that render shows and onKey acts on, 3 once
     * the scene is ending.
     */
    private int subState;
    private int state;
    /**
     * Countdown stage seen by the previous render; comparing against it makes each beep or go
     * sound play once per stage change, not every frame.
     */
    private int lastStage;
    /**
     * Four ints holding one segment (two points) that GfxUtil.findSector tests against
     * scratchPoints; fillCornerSet refills it for each side tested.
     */
    private int[] hitBox;
    /**
     * Countdown step: -1 arms the timer, 0 to 3 are shown on screen one second each, 4 ends the
     * countdown and 5 is set on exit.
     */
    private int stage;
    /**
     * Frame time after which the countdown stage advances.
     */
    private long stageTimer;
    /**
     * Holds the frame time when a pause starts, then the pause length after pause(false), until
     * tick folds it into raceStart.
     */
    private long pauseTime;
    private int savedState;
    /**
     * Room for four 6-int records (two points plus two values each); moveTruck fills it from tile
     * edge data, fillCornerAll from a truck's four sides, updateFrame with one waypoint gate.
     */
    private int[] scratchPoints;
    /**
     * Per-slot truck index that chooseBestTarget and pickWaypoint use to decide between chasing a
     * truck and following waypoints; -1 until assignTargets runs in startStage.
     */
    private int[] targets;
    /**
     * Steering direction for the player, -1, 0 or 1, set by onPointer and applied in updatePlayer.
     */
    private int steerInput;
    private static Random random = new Random();

    public RaceScene() {
        this.idleTime = 0L;
        this.targets = new int[]{-1, -1, -1};
        this.hitBox = new int[4];
        this.scratchPoints = new int[24];
        // initState also resets damage limits, so a new scene starts with zero damage and no
        // flash.
        this.initState();
    }

    /**
     * Recomputes each truck's damage limit as (maxBase[3] + maxBonus[i][3]) * 3, e.g. base 4 and
     * bonus 1 give 15, and clears damage and the flash.
     */
    public final void resetProgress() {
        for (int i = 0; i < 3; ++i) {
            GameData.maxDamage[i] = (GameConfig.maxBase[3] + GameConfig.maxBonus[i][3]) * 3;
            GameData.damage[i] = 0;
        }
        GameData.flashing = false;
        GameData.flashCount = 0;
    }

    /**
     * Plays only while GameData.soundEnabled; swap selects mode 0, otherwise mode 1.
     */
    private static final void playSound(int idx, boolean swap) {
        if (GameData.soundEnabled) {
            if (swap) SoundPlayer.play(idx, 0);
            else SoundPlayer.play(idx, 1);
        }
    }

    /**
     * Targets whichever other truck has the higher damage*100/maxDamage (integer percent). On a
     * tie, the one pickNearerOf did not return wins.
     */
    private final void chooseBestTarget(int slot) {
        int n = this.pickNearerOf(slot, (slot + 1) % 3, (slot + 2) % 3);
        int n2 = 0;
        // n2 is whichever of the two other slots pickNearerOf did not return; for slot 0 the
        // others are 1 and 2.
        if (n == (slot + 1) % 3) n2 = (slot + 2) % 3;
        else n2 = (slot + 1) % 3;
        if (GameData.damage[n] * 100 / GameData.maxDamage[n] <= GameData.damage[n2] * 100 / GameData.maxDamage[n2]) {
            this.targets[slot] = n2;
            return;
        }
        this.targets[slot] = n;
    }

    public final void end() {
        this.subState = 3;
    }

    /**
     * Layers are painted in order over a solid fill: race view and HUD, result text, countdown
     * text, then the pause panels, so later blocks cover earlier ones.
     */
    public final void render(Graphics g) {
        g.setColor(3229703);
        g.fillRect(0, 0, SpriteLayer.viewWidth, SpriteLayer.viewHeight);
        // Paused state 197 still paints the scene behind the panel but skips the label that the
        // other race states draw.
        if ((this.state & 64) != 0) {
            GameData.screen.paint(g);
            if (this.state != 197) {
                GameConfig.drawLabel(g, 66, 65, false, 2);
            }
            GfxUtil.setCurrentIndex(0);
            g.setColor(65280);
            this.drawRaceStatus(g);
           
        }
        // Result screen: the text at entry 218 is centred just above mid-screen and the line for
        // the player's place (entry 219 + place) just below it; with text width 60 and screen
        // width 176 the x is 58.
        if (this.state == 70) {
            int n;
            byte[] array = GameCanvas.getData(0);
            GameConfig.drawBackdrop(g);
            int n3 = GfxUtil.getCurrentIndex();
            GfxUtil.setCurrentIndex(0);
            short n4 = GfxUtil.readShortAt(array, 0, 218);
            int textWidth = GfxUtil.measureText(array, n4);
            int n5 = GfxUtil.getGlyphAdvance(0);
            GfxUtil.drawText(g, array, n4, GameConfig.screenWidth / 2 - textWidth / 2, GameConfig.screenHeight / 2 - n5, 0);
            short n6 = GfxUtil.readShortAt(array, 0, 219 + GameData.actors[GameData.player].place);
            n = GfxUtil.measureText(array, n6);
            GfxUtil.drawText(g, array, n6, GameConfig.screenWidth / 2 - n / 2, GameConfig.screenHeight / 2 + n5, 0);
            GfxUtil.setCurrentIndex(n3);
        } else if (this.state == 4) {
            GfxUtil.setCurrentIndex(0);
            GameConfig.drawIntro(g);
            GameConfig.drawPanel(g, 64, true, false);
        }
        switch (this.stage) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Countdown text (entry 84 + stage) is centred in the view and hidden while a
                // pause panel is open.
                if (this.subState != 2 && this.subState != 1) {
                    byte[] array2 = GameCanvas.getData(0);
                    GfxUtil.setCurrentIndex(0);
                    short n7 = GfxUtil.readShortAt(array2, 0, 84 + this.stage);
                    GfxUtil.drawText(g, array2, n7, (SpriteLayer.viewWidth - GfxUtil.measureText(array2, n7)) / 2, (SpriteLayer.viewHeight - GfxUtil.getGlyphAdvance(0)) / 2, 0);
           
                    // Stages 0 to 2 beep and stage 3 plays the go sound, each only on the first
                    // frame of that stage.
                    if (this.stage != 3 && this.stage != this.lastStage) {
                        playSound(GameData.beepSound, true);
                    }
                    
                    if (this.stage == 3 && this.stage != this.lastStage) {
                        playSound(GameData.goSound,true);
                        
                    }
                    this.lastStage = this.stage;
                }
                break;
            default: 
                break;
        }
        // Pause overlay: subState 1 and 2 choose between two panel and label pairs; other
        // subStates draw only the backdrop.
        if (this.state == 197) {
            GameConfig.drawBackdrop(g);
            switch (this.subState) {
                case 1: {
                    GameConfig.drawPanel(g, 65, false, false);
                    GameConfig.drawLabel(g, 66, 67, true, 0);
                    break;
                }
                case 2: {
                    GameConfig.drawPanel(g, 66, false, false);
                    GameConfig.drawLabel(g, 56, 55, true, 0);
                    break;
                }
            }
        }
    }





    /**
     * Advances one frame: the state-specific work first, then the countdown stage timer, which
     * runs in every state. Always returns true.
     */
    public final boolean tick() {
		if ((this.state & 0xc0) == 0xc0) {
			// pause(false) leaves the length of the pause in pauseTime. It is added to raceStart
			// once and then cleared.
			if (this.pauseTime != 0L) {
				GameData.raceStart += this.pauseTime;
				this.pauseTime = 0L;
			}
			// Actors are laid out and the layer depth-sorted before updateFrame moves them, so the
			// frame's collision tests use the positions shown last frame.
			for (int i = 0; i <= 2; i++) {
				Truck actor;
				GameData.layoutActor(actor = GameData.actors[i]);
			}
			GameData.screen.sortByDepth();
			
			this.updateFrame();
			// Places are rebuilt from the three pairs (0,1), (0,2), (1,2): i / 2 gives 0, 0, 1 and
			// i + 1 - i / 2 gives 1, 2, 2. The truck behind in each pair gains one place, so the
			// leader ends at 0 and the last at 2; on equal distance the first truck of the pair
			// counts as behind.
			if (GameConfig.headToHead) {
				GameData.actors[0].place = 0;
				GameData.actors[1].place = 0;
				GameData.actors[2].place = 0;
				for (int i = 0; i < 3; i++) {
					Truck truck3 = GameData.actors[i / 2];
					Truck actor = GameData.actors[i + 1 - i / 2];
					if (truck3.distance > actor.distance) {
						actor.place++;
					} else {
						truck3.place++;
					}
				}
			} else if (!GameConfig.headToHead && GameData.nextPlace > 0) {
				for (int i = 0; i < 3; i++) {
					if (GameData.lives[i] == 0
							&& !GameData.actors[i].respawnPending) {
						GameData.derbyPlaces[i] = GameData.nextPlace;
						GameData.actors[i].respawnPending = true;
						GameData.nextPlace--;
					}
				}
				// The derby ends when the player is out, or both opponents are out.
				if (GameData.lives[GameData.player] <= 0
						|| GameData.lives[(GameData.player + 1) % 3] <= 0
						&& GameData.lives[(GameData.player + 2) % 3] <= 0) {
					GameData.actors[0].place = GameData.derbyPlaces[0];
					GameData.actors[1].place = GameData.derbyPlaces[1];
					GameData.actors[2].place = GameData.derbyPlaces[2];
					// Each pass takes a life from every truck still in and places those already at
					// zero, so more lives left means a smaller place. With nextPlace 2, player
					// already placed 3 and opponents on 2 and 1 lives, pass one leaves 1 and 0,
					// pass two places the second opponent 2, pass three places the first opponent
					// 1.
					for (;;) {
						for (int j = 0; j < 3; j++) {
							if (GameData.lives[j] <= 0) {
								if (GameData.actors[j].respawnPending) {
									continue;
								}
								GameData.derbyPlaces[j] = GameData.nextPlace;
								GameData.actors[j].respawnPending = true;
								GameData.actors[j].place = GameData.nextPlace;
								GameData.nextPlace--;
							} else {
								GameData.lives[j]--;
							}
						}
						// The loop ends only once every place is nonzero. The 1-based derbyPlaces are
						// then shifted to 0-based places.
						if (GameData.actors[0].place != 0 && GameData.actors[1].place != 0
								&& GameData.actors[2].place != 0) {
							GameData.actors[0].place = GameData.derbyPlaces[0] - 1;
							GameData.actors[1].place = GameData.derbyPlaces[1] - 1;
							GameData.actors[2].place = GameData.derbyPlaces[2] - 1;
							break;
						}
					}
				}
			}
		} else if (this.state == 0) {
			this.startStage(GameData.level);
			byte[] data = GameCanvas.getData(0);
			for (int i = 0; i < 6; i++) {
				data[GfxUtil.readShortAt(data, 0, 61) + i] = 32;
			}
			for (int i = 0; i <= 2; i++) {
				GameData.layoutActor(GameData.actors[i]);
			}
			if (!GameConfig.headToHead) {
				for (int i = 0; i <= 2; i++) {
					GameData.actors[i].waypointIndex = this.findWaypointIndex(i);
					GameData.actors[i].targetIndex = (i + 1) % 3;
				}
			}
			this.state = 65;
		} else if (this.state == 65) {
			// The countdown state lasts until stage 3. raceStart then starts the race clock.
			if (this.stage >= 3) {
				this.state = 194;
				GameData.raceStart = GameCanvas.lastFrameTime;
			}
			// Drops any pause length from a pause taken during the countdown, since the race clock
			// is not running yet.
			this.pauseTime = 0L;
		} else if (this.state == 70) {
			// The result screen lasts at most 5 seconds; onKey can leave it after 1.5.
			if (GameCanvas.lastFrameTime - GameData.resultTime > 5000L) {
				this.state = 4;
			}
		} else if (this.state == 4) {
			// Stage 5 lies outside the countdown cases, so no countdown text or timer runs while
			// exiting.
			this.stage = 5;
			for (int i = 0; i < 3; i++) 
			{
				// standings is indexed by place, so places must be distinct values 0 to 2 here, or
				// one truck overwrites another.
				GameData.standings[GameData.actors[i].place] = GameData.actors[i];
				// Bodies are paused before unloadLevel drops the sprite layer, and the next scene
				// is created last.
				GameData.actors[i].body.pause();
			}
			this.unloadLevel();
			ToughTrucks.game.nextScene = new GameConfig(false);
		}
		switch (this.stage) {
			// Stage -1 arms a one-second timer; each of stages 0 to 3 then advances on the first
			// frame after its deadline, so stage 3 (when racing starts) arrives about three
			// seconds after stage 0, and stage 4 ends the countdown.
			case -1 : {
				this.stageTimer = GameCanvas.lastFrameTime + 1000L;
				this.stage = 0;
				break;
			}
			case 0 :
			case 1 :
			case 2 :
			case 3 : {
				if (this.stageTimer < GameCanvas.lastFrameTime) {
					this.stage = this.stage + 1;
					this.stageTimer = GameCanvas.lastFrameTime + 1000L;
				}
				break;
			}
		}
		return true;
	}

    /**
     * Draws the player's damage bar: a white 12-pixel strip, then a red fill over it; the y
     * argument is used as the bar width, starting at row 1.
     */
    public static final void drawHealthBar(Graphics g, int x, int y) {
        byte[] array = GameCanvas.getData(0);
        int currentIndex = GfxUtil.getCurrentIndex();
        g.setColor(16777215);
        g.fillRect(x, 1, y, 12);
        g.setColor(16711680);
        // Fill is width * damage / maxDamage for the player: width 30, damage 5 and maxDamage 15
        // give 10. maxDamage must be nonzero.
        g.fillRect(x, 1, y * GameData.damage[GameData.player] / GameData.maxDamage[GameData.player], 12);
        // Head-to-head appends three texts after the bar: the label at entry 71, the score slot at
        // entry 72 and the text at entry 73, each placed after the previous one's measured width.
        if (GameConfig.headToHead) {
            GfxUtil.setCurrentIndex(0);
            short n = GfxUtil.readShortAt(array, 0, 71);
            int textWidth = GfxUtil.measureText(array, n);
            GfxUtil.drawText(g, array, n, x + y + 3, 2, 0);
            short n3 = GfxUtil.readShortAt(array, 0, 72);
            int n2 = GfxUtil.measureText(array, n3);
            // The score is written into its slot only while it is 3 or less, so a larger score
            // leaves the slot's earlier contents on screen.
            if (GameData.actors[GameData.player].score <= 3) {
                GfxUtil.writeInt(GameData.actors[GameData.player].score, array, n3);
            }
            GfxUtil.drawText(g, array, n3, x + y + textWidth + 7, 2, 0);
            GfxUtil.drawText(g, array, GfxUtil.readShortAt(array, 0, 73), x + y + textWidth + n2 + 7, 2, 0);
        }
        GfxUtil.setCurrentIndex(currentIndex);
    }

    /**
     * Draws one 3-pixel progress bar per truck at rows 3, 9 and 15, colour-coded by slot; n is the
     * left edge and n2 the full width.
     */
    private final void drawProgressBars(Graphics g, int n, int n2) {
        int[] row = new int[]{255, 16711680, 65280};
        // Number of waypoints: the pairs that follow the three start pairs in positions.
        int n3 = (GameData.positions.length - 6) / 2;
        for (int slot = 0; slot <= 2; ++slot) {
            int n5 = slot * 3 + 3 * (slot + 1);
            g.setColor(16777215);
            g.fillRect(n, n5, n2, 3);
            g.setColor(row[slot]);
            // Progress is (score - 1) laps of n3 waypoints plus the ordinal of the last waypoint
            // passed, and a full bar equals three laps. With n3 10, score 2 and previousWaypoint
            // 10: ordinal (10 - 6) / 2 + 1 = 3, progress 13, fill 13 * 30 / 30 = 13 pixels.
            int productIndex = (GameData.actors[slot].previousWaypoint() - 6) / 2 + 1;
            int n6 = GameData.actors[slot].score;
            int n7 = (n6 - 1) * n3 + productIndex;
            g.fillRect(n, n5, n7 * n2 / (n3 * 3), 3);
        }
    }


	/**
	 * Keys are ignored during loading; on the result screen any key after 1.5 s exits. Otherwise
	 * only presses (active true) of the two handled codes act.
	 */
	public final void onKey(final int code, final boolean active) {
		if (this.state == 0) {
			return;
		}
		if (this.state == 70 && GameCanvas.lastFrameTime - GameData.resultTime > 1500L) {
			this.state = 4;
			return;
		}
		if (active) {
			
			switch (code) {
			// First handled key: while racing it holds the game; in subState 1 it releases the
			// hold; in subState 2 it releases, sets quit and jumps to the exit state with subState
			// 3.
			case 2097152: {
				switch (this.subState) {
					case 0: {
						ToughTrucks.game.holdByPlayer(true);
						return;
					}
					case 1: {
						ToughTrucks.game.holdByPlayer(false);
						break;
					}
					case 2: {
						ToughTrucks.game.holdByPlayer(false);
						GameData.quit = true;
						this.savedState = this.state;
						this.state = 4;
						this.subState = 3;
						return;
					}
					default:
						break;
					}
				break;
				}
			// Second handled key: while racing it opens the pause panel (state 197, subState 2),
			// saving the state and start time like pause(true); inside the panel it switches
			// between subStates 1 and 2.
			case 4194304: {
				switch (this.subState) {
				case 0: {
					this.savedState = this.state;
					this.state = 197;
					this.subState = 2;
					this.pauseTime = GameCanvas.lastFrameTime;
					ToughTrucks.game.holdByPlayer(true);
					break;
				}
				case 1: {
					this.subState = 2;
					break;
				}
				case 2: {
					this.subState = 1;
					break;
				}
				default:
					break;
				}
				return;
			}
			default: {
				break;
			}
			}
		}
	}

    /**
     * Horizontal input sets steering to the negated sign of n. Vertical input, unless the player
     * truck is locked, sets gear to 0 when n2 is negative (e.g. -3 gives sign -1, negated 1) and
     * lowers gear by 5 when n2 is positive.
     */
    public final void onPointer(int n, int n2) {
        
        this.steerInput = -GfxUtil.sign(n);
        
		Truck actor = GameData.actors[GameData.player];
		if (n2 != 0 && !actor.locked) {
			if ((n2 = -GfxUtil.sign(n2)) > 0) {
				actor.gear = 0;
			} else {
				actor.gear -= 5;
			}
		}
    }

	/**
	 * Holds the game through both hold channels when the canvas is hidden; showNotify releases
	 * only the first, so the second stays held until released elsewhere.
	 */
	public final void hideNotify() {
		ToughTrucks.game.hold(true, true);
		ToughTrucks.game.hold(true, false);
	}

    /**
     * true enters pause unless already in 197. false restores savedState and turns pauseTime into
     * the pause length, which tick adds to raceStart.
     */
    public final void pause(boolean paused) {
        if (paused) {
            if (this.state != 197) {
                this.savedState = this.state;
                this.state = 197;
                this.subState = 1;
                this.pauseTime = GameCanvas.lastFrameTime;
            }
        } else {
            this.state = this.savedState;
            this.subState = 0;
            // Paused at 10000 ms and resumed at 13000 ms, pauseTime becomes 3000 and raceStart
            // moves 3000 later, so the pause does not count toward the race time.
            this.pauseTime = GameCanvas.lastFrameTime - this.pauseTime;
        }
    }

    public final void showNotify() {
       
        ToughTrucks.game.hold(false, true);
      
    }
    /**
     * While flashing is set, the border is drawn on even flashCount values: 4 flashes over 7 calls from
     * 0, after which flashing is cleared.
     */
    private static final void drawFlashBorder(Graphics g) {
      int n  =0;
        if (GameData.flashing) {
            if (GameData.flashCount % 2 == 0) {
                g.setColor(16711680);
                // Four 4-pixel strips along the top, bottom, left and right edges of the view.
                g.fillRect(0, 0, SpriteLayer.viewWidth, 4);
                g.fillRect(0, SpriteLayer.viewHeight - 4, SpriteLayer.viewWidth, 4);
                g.fillRect(0, 0, 4, SpriteLayer.viewHeight);
                g.fillRect(SpriteLayer.viewWidth - 4, 0, 4, SpriteLayer.viewHeight);
            }
            if (GameData.flashCount >= 6) {
                GameData.flashCount = 0;
                GameData.flashing = false;
                return;
            }
            ++GameData.flashCount;
        }
    }

    /**
     * Returns either the truck index n2 or the truck's current waypoint index; callers tell them
     * apart because truck slots are below 6 and waypoint indices start at 6.
     */
    private final int pickWaypoint(final int truck, final int n2) {
		int waypointIndex;
		// A waypoint index of 6 or less (the first waypoint, or -1 when none is near) returns the
		// truck without measuring.
		if ((waypointIndex = GameData.actors[truck].waypointIndex) <= 6) {
			return n2;
		}
		// Waypoint sprites are stored at (index - 6) / 2, the order loadLevel creates them in.
		final AnimatedSprite sprite = GameData.sprites[(waypointIndex - 6) / 2];
		int n3 = 0;
		int n4 = 0;
		final int centerX = GameData.actors[truck].body.getCenterX();
		final int centerY = GameData.actors[truck].body.getCenterY();
		final int centerX2 = sprite.getCenterX();
		final int centerY2 = sprite.getCenterY();
		final int i = GameData.actors[n2].body.getCenterX();
		final int j = GameData.actors[n2].body.getCenterY();
		final int k = GfxUtil.approxDistance(centerX - centerX2,
				centerY - centerY2);
		final int l = GfxUtil.approxDistance(centerX - i,
				centerY - j);
		// The waypoint wins when it is strictly nearer than truck n2, or when the truck is at
		// least 50 away; n2 is returned only when it is within 50 and no farther than the
		// waypoint.
		if (k >= l) {
			if (l >= 50) {
				return waypointIndex;
			}
			return n2;
		} else {
			return waypointIndex;
		}
		
	}

    /**
     * Returns the positions index of the strictly nearest waypoint (first found on ties) if it is
     * closer than 24, otherwise -1; distances of 999 or more never count.
     */
    public final int findNearestWaypoint(final int n) {
       int n2 = 0;
        int n3 = 0;
        int min = 999;
        int n6 = 0; 
         final int n7 = GameData.actors[n].body.getCenterX();
        final int n8 = GameData.actors[n].body.getCenterY();
        for (int k = 6; k < GameData.positions.length; k += 2) {
            int distance;
            if ((distance = GfxUtil.approxDistance(n7 - GameData.positions[k], n8 - GameData.positions[k + 1])) <= min && distance < min) {
                min = distance;
                n3 = k;
            }
        }
         if (min < 24) {
            n2 = n3;
             return n2;
        }

        return -1;
    }

    /**
     * Returns n2 only if it is strictly nearer to truck n than n3 is; on equal distance n3 is
     * returned.
     */
    private final int pickNearerOf(int n, final int n2, final int n3) {
        int idxA = 0;
        int idxB = 0;
        final int n6 = GameData.actors[n].body.getCenterX();
        final int n7 = GameData.actors[n].body.getCenterY();
        final int n8 = GameData.actors[n2].body.getCenterX();
        final int n9 = GameData.actors[n2].body.getCenterY();
        final int n10 = GameData.actors[n3].body.getCenterX();
        final int n11 = GameData.actors[n3].body.getCenterY();
        if (GfxUtil.approxDistance(n6 - n8, n7 - n9) >= GfxUtil.approxDistance(n6 - n10, n7 - n11)) {
            return n3;
        }
        return n2;
    }

    /**
     * Unlike findNearestWaypoint this has no range limit and uses <=, so on equal distance the
     * later waypoint wins; if no waypoint is closer than 1000, 0 is returned.
     */
    public final int findWaypointIndex(int index) {
        int best = 0;
        int n3 = 0;
        int min = 999;
        final int x = GameData.actors[index].body.getCenterX();
        final int y = GameData.actors[index].body.getCenterY();
        int k = 6;
        while (k < GameData.positions.length) {
            int distance;
            if ((distance = GfxUtil.approxDistance(x - GameData.positions[k], y - GameData.positions[k + 1])) <= min) {
                min = distance;
                best = k;
            }
            k += 2;
        }
        return best;
    }

    /**
     * Stage -1 makes the first tick arm the countdown, and lastStage -2 differs from every stage
     * so the first stage's sound plays.
     */
    private final void initState() {
        this.state = 0;
        this.stage = -1;
        this.lastStage = -2;
        this.subState = 0;
        this.steerInput = 0;
        this.cameraLimitX = GameCanvas.getCanvasWidth() * 0 / 100 / 2;
        this.cameraLimitY = GameCanvas.getCanvasHeight() * 0 / 100 / 2;
        this.resetProgress();
    }

    /**
     * Gives each truck the nearer of the other two as its target, using pickNearerOf's tie rule.
     */
    private final void assignTargets(final int slot) {
        this.targets[0] = this.pickNearerOf(0, 1, 2);
        this.targets[1] = this.pickNearerOf(1, 0, 2);
        this.targets[2] = this.pickNearerOf(2, 0, 1);
    }

    /**
     * Reads one level from /t.bin: a header of three section sizes, a table of shorts with one
     * entry per section item, then for the chosen items a packed tile map, waypoint positions and
     * a list of objects. If the resource is missing it returns before building anything; an
     * IOException ends loading silently, keeping whatever was already built.
     */
    private final void loadLevel(final int slotA, final int slotB, final int slotC) {
		try {
			GameData.spriteCount = 0;
			final InputStream resourceAsStream = this.getClass()
					.getResourceAsStream("/t.bin");
			final DataInputStream dataInputStream = new DataInputStream(
					resourceAsStream);
			if (resourceAsStream == null) {
				return;
			}
			final int bytesUsed = dataInputStream.readByte();
			final int byteOffset = dataInputStream.readByte();
			final int bytesPerRow = bytesUsed
					+ byteOffset
					+ dataInputStream.readByte();
			
			int skip = -1;
			int startSizeA = -1;
			int startSizeB = -1;
			final byte[] array = GameCanvas.getData(0);
			// Entries for the chosen items are found through the bytes at 6883 + slot in data
			// block 0. Each later size subtracts the earlier ones, turning table entries into
			// distances from the stream's current position.
			for (int i = 0; i < bytesPerRow; i++) {
				final int numberOfBytesA = dataInputStream.readShort();
				if (i == array[6883 + slotA]) {
					skip = numberOfBytesA;
				} else if (i == bytesUsed
						+ array[6883 + slotB]) {
					startSizeA = numberOfBytesA - skip;
				} else if (i == bytesUsed
						+ byteOffset + array[6883 + slotC]) {
					startSizeB = numberOfBytesA - startSizeA - skip;
				}
			}
			// First, width and height bytes, then width * height tile values packed 5 bits each.
			dataInputStream.skipBytes(skip);
			final byte[] array3 = new byte[2];
			dataInputStream.read(array3);
			final byte n7 = array3[0];
			final byte n8 = array3[1];
			final byte[] array4 = new byte[n7 * n8];
			GfxUtil.readPackedBytes(dataInputStream, array4, n7 * n8, 5);
			final Image[] images = new Image[1];
			images[0] = GfxUtil.getImage(19);
			
				GameData.layer = new TileLayer(n7, n8, images, 40, 40);
				GameData.layer.dataOffset = 6432;
				GameData.layer.fillValue = 0;
			
			for (int j = 0; j < n8; ++j) {
				for (int k = 0; k < n7; ++k) {
					// Tile value 18 is stored as 0.
					if (array4[j * n7 + k] == 18) {
						GameData.layer.setCell(k, j, (byte) 0);
					} else {
						GameData.layer.setCell(k, j,array4[j * n7 + k]);
					}
				}
			}
			// Skips the rest of the map section; the packed tiles used (5 * w * h + 7) / 8 bytes,
			// e.g. 63 for a 10 by 10 map, plus the 2 size bytes.
			dataInputStream.skipBytes(startSizeA - 2
					- (5 * (n7 * n8) + 7) / 8);
			final byte[] array5 = new byte[1];
			dataInputStream.read(array5);
			final int lla = array5[0];
			// lla coordinate pairs follow, 12 bits per value. Pairs 0 to 2 are the three start
			// spots and later pairs are waypoints, hence the - 6 in the sprite count.
			GameData.positions = new int[2 * lla];
			GameData.sprites = new AnimatedSprite[(2 * lla - 6) / 2];
			GfxUtil.readPackedInts(dataInputStream,
					GameData.positions, 2 * lla, 12);
			for (int n13 = 0; n13 < 2 * lla; n13 += 2) {
				final int[] timers = GameData.positions;
				final int n14 = n13;
				// Rescales coordinates from 64 units per tile to 40-pixel tiles: 128 becomes 80.
				timers[n14] = timers[n14] * 40 / 64;
				final int[] timers2 = GameData.positions;
				final int n15 = n13 + 1;
				timers2[n15] = timers2[n15] * 40 / 64;
			}
			for (int n16 = 6; n16 < 2 * lla; n16 += 2) {
				final int n17 = n16;
				// Index of the previous waypoint, wrapping within the waypoint range. With lla 10
				// (indices 6 to 18): n16 6 gives mod(-2, 14) + 6 = 18 and n16 10 gives 8.
				final int n18 = (GfxUtil.mod(n16 - 8, 2 * lla - 6) + 6)
						% (2 * lla);
				// Index of the next waypoint; past the last pair the modulo gives 0, which max
				// lifts back to the first waypoint at 6.
				final int max = Math.max(6, (n17 + 2) % (2 * lla));
				final int n20 = GameData.positions[n18] - GameData.positions[n17];
				final int n21 = GameData.positions[n18 + 1]
						- GameData.positions[n17 + 1];
				final int n22 = GameData.positions[max] - GameData.positions[n17];
				final int n23 = GameData.positions[max + 1]
						- GameData.positions[n17 + 1];
				final int toPrevious = Truck.angleOf(n20,
						n21);
				// n25 is the heading halfway, turning forward in 16 steps, from the direction
				// toward the previous waypoint to the direction toward the next. With toPrevious = 2 and
				// a second angle of 10 it is 2 + 8/2 = 6.
				final int n25 = (toPrevious + GfxUtil.mod(
						Truck.angleOf(n22, n23) - toPrevious, 16) / 2)
						% 16;
				final AnimatedSprite sprite = new AnimatedSprite(this, 160, 160);
				// Each waypoint gets a 160 by 160 sprite centred on it.
				sprite.posX = GameData.positions[n16] - 80;
				sprite.posY = GameData.positions[n16 + 1] - 80;
				GameData.setDepth(sprite, sprite.posX, 0);
				// The low 4 bits of layerId carry the waypoint's heading; updateFrame reads them
				// back with layerId & 0xF to orient the gate line.
				sprite.layerId = 128 + n25;
				GameData.screen.add(sprite);
				GameData.sprites[(n16 - 6) / 2] = sprite;
			
			}
			// Skips to the object list: the 2 * lla values took 1.5 bytes each, so with lla 10 the
			// skip is startSizeB - 31.
			dataInputStream.skipBytes(startSizeB - 1 - 3 * (2 * lla) / 2);
			final byte[] array7 = new byte[1];
			dataInputStream.read(array7);
			final short n26 = (short) array7[0];
			final int[] array8 = new int[3 * n26];
			final byte[] array9 = new byte[1];
			final short[] array10 = new short[2];
			// Each object is an 8-bit type, stored as type - 1, and two 12-bit coordinates, packed
			// as triples for buildSprites.
			for (int n27 = 0; n27 < n26; ++n27) {
				GfxUtil.readPackedBytes(dataInputStream, array9, 1, 8);
				GfxUtil.readPackedShorts(dataInputStream, array10, 2, 12);
				final int[] array11 = array8;
				final int n28 = n27 * 3;
				final int[] array12 = array8;
				final int n29 = n28 + 1;
				final int[] array13 = array8;
				int n30 = n29 + 1;
				
				array11[n28] = array9[0] - 1;
				array12[n29] = array10[0];
				array13[n30] = array10[1];
			}
			GameData.buildSprites(array8, n7, n8, true, true);
			GameData.screen.layout(SpriteLayer.viewWidth, SpriteLayer.viewHeight);
			dataInputStream.close();
		} catch (IOException ex) {
		}
	}

    /**
     * Writes one side (n2 0 to 3) of a truck at frame n as a segment: four signed offsets from a
     * per-side table in data block 0 (tables 64 bytes apart, four bytes per frame), added to the
     * body position and cell offset. Any other n2 leaves array unchanged.
     */
    public static final void fillCornerSet(final int[] array, final Truck truck, final int n, final int n2) {
        byte[] array2 = GameCanvas.getData(0);
        int n3 = 0;
        int n4 = 0;
        n3 = truck.cellX;
        n4 = truck.cellY;
        int posX = 0;
        int posY = 0;
        posX = truck.body.posX;
        posY = truck.body.posY;
        switch (n2) {
            case 2: {
                array[0] = posX + array2[6176 + (n * 4 + 0)] + n3;
                array[1] = posY + array2[6176 + (n * 4 + 1)] + n4;
                array[2] = posX + array2[6176 + (n * 4 + 2)] + n3;
                array[3] = posY + array2[6176 + (n * 4 + 3)] + n4;
                break;
            }
            case 3: {
                array[0] = posX + array2[6240 + (n * 4 + 0)] + n3;
                array[1] = posY + array2[6240 + (n * 4 + 1)] + n4;
                array[2] = posX + array2[6240 + (n * 4 + 2)] + n3;
                array[3] = posY + array2[6240 + (n * 4 + 3)] + n4;
                break;
            }
            case 1: {
                array[0] = posX + array2[6112 + (n * 4 + 0)] + n3;
                array[1] = posY + array2[6112 + (n * 4 + 1)] + n4;
                array[2] = posX + array2[6112 + (n * 4 + 2)] + n3;
                array[3] = posY + array2[6112 + (n * 4 + 3)] + n4;
                break;
            }
            case 0: {
                array[0] = posX + array2[6048 + (n * 4 + 0)] + n3;
                
                array[1] = posY + array2[6048 + (n * 4 + 1)] + n4;
                array[2] = posX + array2[6048 + (n * 4 + 2)] + n3;
                array[3] = posY + array2[6048 + (n * 4 + 3)] + n4;
                break;
            }
        }
    }

    /**
     * Fills all 24 scratch ints with four records, one per side in the same order and tables as
     * fillCornerSet, each followed by the two values findSector reads from positions 4 and 5.
     */
    public static final void fillCornerAll(final int[] array, final Truck truck,
			final int n) {
		final byte[] array2 = GameCanvas.getData(0);
		final int offsetX = truck.cellX;
		final int offsetY = truck.cellY;
		array[0] = truck.body.posX + array2[6048 + (n * 4 + 0)]
				+ offsetX;
		array[1] = truck.body.posY + array2[6048 + (n * 4 + 1)]
				+ offsetY;
		array[2] = truck.body.posX + array2[6048 + (n * 4 + 2)]
				+ offsetX;
		array[3] = truck.body.posY + array2[6048 + (n * 4 + 3)]
				+ offsetY;
		array[4] = 128;
		array[5] = 4;
		array[6] = truck.body.posX + array2[6112 + (n * 4 + 0)]
				+ offsetX;
		array[7] = truck.body.posY + array2[6112 + (n * 4 + 1)]
				+ offsetY;
		array[8] = truck.body.posX + array2[6112 + (n * 4 + 2)]
				+ offsetX;
		array[9] = truck.body.posY + array2[6112 + (n * 4 + 3)]
				+ offsetY;
		array[10] = 128;
		array[11] = 8;
		array[12] = truck.body.posX + array2[6176 + (n * 4 + 0)]
				+ offsetX;
		array[13] = truck.body.posY + array2[6176 + (n * 4 + 1)]
				+ offsetY;
		array[14] = truck.body.posX + array2[6176 + (n * 4 + 2)]
				+ offsetX;
		array[15] = truck.body.posY + array2[6176 + (n * 4 + 3)]
				+ offsetY;
		array[16] = 128;
		array[17] = 16;
		array[18] = truck.body.posX + array2[6240 + (n * 4 + 0)]
				+ offsetX;
		array[19] = truck.body.posY + array2[6240 + (n * 4 + 1)]
				+ offsetY;
		array[20] = truck.body.posX + array2[6240 + (n * 4 + 2)]
				+ offsetX;
		array[21] = truck.body.posY + array2[6240 + (n * 4 + 3)]
				+ offsetY;
		array[22] = 2;
		array[23] = 32;
	}

    /**
     * Loads image 19, which becomes the tile sheet. The loop's condition passes only for i = 1, so
     * it loads /O1.png into slot 22.
     */
    private final void loadImages() {
        GfxUtil.loadImage(19, "/B.png");
        System.gc();
        for (int i = 0; i <= 7; ++i) {
        	if (i != 0 && i != 2 && i != 3 && i != 4 && i != 5 && i != 6 && i != 7 ) 
            GfxUtil.loadImage(21 + i, "/O" + i +".png");
        }
            
    }

    /**
     * Builds the level for slot: images, a fresh sprite layer, the level data, then the player and
     * the two opponents on start pairs 0, 1 and 2. loadLevel must run first because every
     * placement reads positions.
     */
    private final void startStage(int slot) {
        this.loadImages();
        GameData.quit = false;
        if (GameData.screen != null) {
            GameData.screen = null;
            System.gc();
        }
        GameData.screen = new SpriteLayer(200);
        this.loadLevel(slot, slot, slot);
        GameData.screen.add(GameData.layer);
        Truck truck = null;
        Sprite sprite = (truck = GameData.actors[GameData.player]).body;
        truck.body.setPosition(GameData.positions[0] - sprite.width / 2, GameData.positions[1] - sprite.height / 2);
        truck.resetState(true);
        if (GameConfig.headToHead) {
            truck.passWaypoint();
        }
        // The player faces from the first waypoint (index 6) toward the second (index 8).
        truck.setFrame(Truck.angleOf(GameData.positions[8] - GameData.positions[6], GameData.positions[9] - GameData.positions[7]));
        truck.body.frame = truck.getFrame();
        GameData.screen.add(truck.trail);
        GameData.layoutActor(truck);
        GameData.screen.add(sprite);
        this.assignTargets(GameData.player);
        // Opponents take start pairs 1 and 2 (positions 2 to 5) and copy the player's direction.
        for (int i = 0; i < 2; ++i) {
            (truck = GameData.actors[(GameData.player + i + 1) % 3]).body.setPosition(GameData.positions[2 * i + 2] - truck.body.width / 2, GameData.positions[2 * i + 3] - truck.body.height / 2);
            truck.resetState(false);
            if (GameConfig.headToHead) {
                truck.passWaypoint();
            }
            truck.setFrame(GameData.actors[GameData.player].getDirection());
            truck.body.frame = GameData.actors[GameData.player].getDirection();
            GameData.screen.add(truck.trail);
            GameData.layoutActor(truck);
            GameData.screen.add(truck.body);
        }
        GameData.screen.sortByDepth();
        this.focusTruck = GameData.actors[GameData.player];
        // Sets the camera at once so the first painted frame is centred on the player.
        this.steerCamera(this.focusTruck);
    }

    /**
     * Drops the sprite layer, the 150 element slots, the tile layer and image 19. positions and
     * sprites stay assigned until the next loadLevel.
     */
    private final void unloadLevel() {
        if (GameData.screen != null) {
            GameData.screen.clear();
            GameData.screen = null;
        }
        for (int i = 0; i < 150; ++i) {
            GameData.elements[i] = null;
        }
        GameData.spriteCount = 0;
        GameData.layer = null;
        GfxUtil.clearImage(19);
        System.gc();
    }

	/**
	 * Sets onGoal from the tiles under the truck's bounds, 40 pixels per tile: boundLeft 35 and
	 * boundRight 85 give tile columns 0 to 2, so n2 = 3. Bounds are used without the cell offset
	 * that moveTruck adds.
	 */
	private final void checkTileGoal(final Truck truck) {
		Object o = null;
		final int boundLeft = truck.boundLeft;
		final int boundRight = truck.boundRight;
		final int boundTop = truck.boundTop;
		final int boundBottom = truck.boundBottom;
		final int n2 = boundRight / 40 - boundLeft / 40 + 1;
		final int n3 = boundBottom / 40 - boundTop / 40 + 1;
		final int n4 = n2 * n3;
		int n5 = -2;
		for (int i = 0; i < n4; i++){

			final int n6 = boundLeft / 40 + i % n2;
			final int n7 = boundTop / 40 + i / n2;
			n5 = (GameData.layer.getCell(n6, n7) - 1);
		}
		// only the last tile scanned decides
		switch (n5) {
		// Tile values 2, 11 and 14 (cell - 1 of 1, 10, 13) mark a goal; an area with no tiles
		// keeps n5 at -2 and clears onGoal.
		case 10:
		case 13:
		case 1:
			truck.onGoal= true;
			break;
		default:
			truck.onGoal = false;
			break;
		}
	}

    /**
     * Moves the camera offset by 2 per frame, or 4 while boosted. Facing 0 or 8 eases cameraY back
     * to zero, facing 4 or 12 eases cameraX back, and otherwise each offset moves against the sign
     * of the truck's cell offset on that axis.
     */
    private final void steerCamera(Truck actor) {
        boolean b = false;
        boolean b2 = false;
        final int n = actor.cellX;
        final int n2 = actor.cellY;
        int n3 = 4;
        if (actor.boosted == 0) {
            n3 = 2;
        }
        if (actor.getDirection() % 8 == 0) {
            b2 = true;
        }
        if ((actor.getDirection() - 4) % 8 == 0) {
            b = true;
        }
        final int cameraX = this.cameraX;
        final int cameraY = this.cameraY;
        this.cameraX -= GfxUtil.sign((b ? this.cameraX : n)) * n3;
        this.cameraY -= GfxUtil.sign((b2 ? this.cameraY : n2)) * n3;
        // A step that crosses zero snaps the offset to 0, so easing never overshoots.
        if (cameraX * this.cameraX < 0) {
            this.cameraX = 0;
        }
        if (cameraY * this.cameraY < 0) {
            this.cameraY = 0;
        }
        if (this.cameraX < -this.cameraLimitX) {
            this.cameraX = -this.cameraLimitX;
        }
        if (this.cameraX > this.cameraLimitX) {
            this.cameraX = this.cameraLimitX;
        }
        if (this.cameraY < -this.cameraLimitY) {
            this.cameraY = -this.cameraLimitY;
        }
        if (this.cameraY > this.cameraLimitY) {
            this.cameraY = this.cameraLimitY;
        }
        // The view is centred on the truck's centre, shifted by the offset.
        final int n4 = actor.body.getCenterX() - SpriteLayer.viewWidth / 2 - this.cameraX;
        final int n5 = actor.body.getCenterY() - SpriteLayer.viewHeight / 2 - this.cameraY;
        GameData.screen.setCamera(n4, n5);
    }

	/**
	 * Tests the truck's bounds, moved by its cell offset, against every tile they overlap and
	 * bounces it off walls. Empty cells are skipped. Each tile's record is found through the short
	 * table at 582 in data block 0; a first byte of 1 marks a record of edge segments, anything
	 * else a tile that pushes the truck directly.
	 */
	public final void moveTruck(final Truck truck) {
		final byte[] array = GameCanvas.getData(0);
		Object o = null;
		final int phase = truck.getFrame();
		final int direction = truck.getDirection();
		final int offsetX = truck.cellX;
		final int offsetY = truck.cellY;
		final int n5 = truck.boundLeft + offsetX;
		final int n6 = truck.boundRight + offsetX;
		final int n7 = truck.boundTop + offsetY;
		final int n8 = truck.boundBottom + offsetY;
		final int n9 = n6 / 40 - n5 / 40 + 1;
		final int n10 = n8 / 40 - n7 / 40 + 1;
		final int n11 = n9 * n10;
		for (int i = 0; i < n11; i++) {
			final int n12 = n5 / 40 + i % n9;
			final int n13 = n7 / 40 + i / n9;
			int n4;
			if ((n4 = GameData.layer.getCell(n12, n13) - 1) < 0) {
				continue;
			}
			int s = GfxUtil.readShortAt(array, 582, n4);
			if (array[s] == 1) {
				s++;
				// edge records continue while one of their last two bytes has the high bit set
				int n16 = 1;
				while ((array[s + 6 * n16 - 2] & 0x80) != 0
						|| (array[s + 6 * n16 - 1] & 0x80) != 0) {
					++n16;
				}
				for (int j = 0; j < n16; ++j) {
					// Each edge record is two points, rescaled from 64 to 40 units and offset by
					// the tile origin, followed by two flag bytes copied as they are.
					this.scratchPoints[6 * j + 0] = array[s + 6 * j + 0] * 40 / 64 + n12 * 40;
					this.scratchPoints[6 * j + 1] = array[s + 6 * j + 1] * 40 / 64 + n13 * 40;
					this.scratchPoints[6 * j + 2] = array[s + 6 * j + 2] * 40 / 64 + n12 * 40;
					this.scratchPoints[6 * j + 3] = array[s + 6 * j + 3] * 40 / 64 + n13 * 40;
					this.scratchPoints[6 * j + 4] = array[s + 6 * j + 4];
					this.scratchPoints[6 * j + 5] = array[s + 6 * j + 5];
				}
				// When movement direction and facing differ by 3 to 5 of 16 steps, so the truck
				// moves mostly sideways, side 2 is tested as well as side 0.
				int n17 = GfxUtil.wrapDelta(direction, phase, 16);
				int n2 = 0;
				if (n17 == 3 || n17 == 4 || n17 == 5 || n17 == -3
						|| n17 == -4 || n17 == -5) {
					n2 = 1;
				}
				int n18 = 0;
				fillCornerSet(this.hitBox, truck, phase, 0);
				int n19 = 0 | GfxUtil.findSector(this.hitBox, this.scratchPoints);
				if (n2 != 0) {
					fillCornerSet(this.hitBox, truck, phase, 2);
					n19 |= GfxUtil.findSector(this.hitBox, this.scratchPoints);
				}
				truck.contactFlags |= n19;
				// lastContact keeps the most recent flags other than 0, 1 and 4, so the bounce
				// below can use a contact from an earlier frame.
				if (truck.contactFlags != 4 && truck.contactFlags != 1 && truck.contactFlags != 0)
					truck.lastContact = truck.contactFlags;
				if (truck.isWallHit(truck.contactFlags)) {
					// A contact is counted only when the previous contact frame was already more
					// than 400 ms after the last counted one, and never past maxDamage. sinceHit is
					// zeroed on a count and otherwise refreshed with the elapsed time, so a fresh
					// contact after a long gap is counted on its second frame.
					if (GameData.damage[truck.type] < GameData.maxDamage[truck.type]
							&& GameData.sinceHit[truck.type] > 400L) {
						GameData.damage[truck.type]++;
						GameData.sinceHit[truck.type] = 0L;
						GameData.hitTimes[truck.type] = GameCanvas.lastFrameTime;
						if (truck.type == GameData.player) {
							if (GameData.damage[truck.type] < GameData.maxDamage[truck.type]) {
								playSound(GameData.hitSound, true);
							}
							GameData.flashing = true;
						}
					} else {
						GameData.sinceHit[truck.type] = GameCanvas.lastFrameTime
								- GameData.hitTimes[truck.type];
					}
					// Bits 0x8, 0x10, 0x20 and 0x40 of lastContact are packed into 1, 2, 4 and 8,
					// giving n31 from 0 to 15, which selects edge record 0 to 3 (offset 0, 6, 12
					// or 18). With lastContact 0x28, n31 is 5: record 1 for facing 8 or less,
					// record 2 above 8.
					final boolean b = (truck.lastContact & 0x8) != 0x0;
					int n28 = 0;
					if (b) {
						n28 = 1;
					}
					final boolean b2 = (truck.lastContact & 0x10) != 0x0;
					int n29 = n28;
					if (b2) {
						n29 = (n28 | 0x2);
					}
					final boolean b3 = (truck.lastContact & 0x20) != 0x0;
					int n30 = n29;
					if (b3) {
						n30 = (n29 | 0x4);
					}
					final boolean b4 = (truck.lastContact & 0x40) != 0x0;
					int n31 = n30;
					if (b4) {
						n31 = (n30 | 0x8);
					}
					if (phase <= 8) {
						switch (n31) {
						default:
							n19 = 0;
							break;
						case 1:
						case 3:
						case 0:
							n19 = 0;
							break;
						case 2:
						case 5:
						case 6:
						case 7:
							n19 = 6;
							break;
						case 4:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
						case 15:
							n19 = 12;
							break;
						case 8:
							n19 = 18;
							break;
						}
					} else {
						switch (n31) {
						case 2:
						case 3:
							n19 = 6;
							break;
						case 4:
						case 5:
						case 6:
						case 7:
							n19 = 12;
							break;
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
						case 15:
							n19 = 18;
							break;
						default:
							n19 = 0;
							break;
						case 0:
						case 1:
							n19 = 0;
							break;
						}
					}
					// Endpoints of the chosen edge. n42 is the dot product of the facing vector
					// with the edge, so its sign tells whether the truck faces along or against
					// the edge.
					final int n32 = array[s + n19 + 0] * 40 / 64 + n12 * 40;
					final int n33 = array[s + n19 + 1] * 40 / 64 + n13 * 40;
					final int n34 = array[s + n19 + 2] * 40 / 64 + n12
							* 40;
					final int n35 = array[s + n19 + 3] * 40 / 64 + n13
							* 40;
					final int n36 = GameData.offsets[2 * phase];
					final int n37 = GameData.offsets[2 * phase + 1];
					final int n38 = n32 - n34;
					final int n39 = n33 - n35;
					final int n42 = n36 * n38 + n37 * n39;
					final int n40 = truck.body.getCenterX();
					final int n41 = truck.body.getCenterY();
					final int n43 = n40 - n34;
					final int n44 = n41 - n35;
					final int k = Truck.angleOf(n38, n39);
					// Cross product sign: the side of the edge the truck's centre lies on.
					final int n45 = n43 * n39 - n44 * n38;
					int n46 = 0;
					if (n45 >= 0) {
						n46 = 1;
					} else if (n45 < 0) {
						n46 = 0;
					}
					int n47 = 0;
					if (n42 >= 0) {
						n47 = 1;
					} else if (n42 < 0) {
						n47 = 0;
					}
					// The edge angle k is turned one step: +1 when side and facing signs agree
					// (n46 == n47), -1 otherwise.
					int b5 = k;
					if (n46 == 0 && n47 != 0) {
						b5 = GfxUtil.mod(k - 1, 16);
					} else if (n46 == 0 && n47 == 0) {
						b5 = (k + 1) % 16;
					} else if (n46 != 0 && n47 != 0) {
						b5 = (k + 1) % 16;
					} else if (n46 != 0 && n47 == 0) {
						b5 = GfxUtil.mod(k - 1, 16);
					}
					final int n48 = truck.waypointIndex;
					int n49;
					int n50;
					// The reference point is the current waypoint, or in derby mode the target
					// truck's position when no waypoint is near (index -1).
					if (!GameConfig.headToHead) {
						if (n48 == -1) {
							final Truck actor = GameData.actors[truck.targetIndex];
							n49 = actor.body.posX;
							n50 = actor.body.posY;
						} else {
							n49 = GameData.positions[n48];
							n50 = GameData.positions[n48 + 1];
						}
					} else {
						n49 = GameData.positions[n48];
						n50 = GameData.positions[n48 + 1];
					}
					final int n51 = n49 - truck.body.posX;
					final int n52 = n50 - truck.body.posY;
					int angleOf;
					if (n51 == 0 && n52 == 0) {
						angleOf = phase;
					} else {
						angleOf = Truck.angleOf(n51, n52);
					}
					int a;
					int a2;
					// Of the edge direction b5 and its reverse, head-to-head picks the one closer
					// to the heading toward the waypoint and derby the one closer to the current
					// facing.
					if (GameConfig.headToHead) {
						a = Math.abs(GfxUtil.wrapDelta(b5, angleOf, 16));
						a2 = Math.abs(GfxUtil.wrapDelta((b5 + 8) % 16, angleOf, 16));
					} else {
						a = Math.abs(GfxUtil.wrapDelta(b5, phase, 16));
						a2 = Math.abs(GfxUtil.wrapDelta((b5 + 8) % 16, phase, 16));
					}
					int b6;
					if (a <= a2) {
						b6 = b5;
					} else {
						b6 = (b5 + 8) % 16;
					}
					// If the pick equals the current facing, it is pushed two more steps away from
					// the edge angle so the truck does turn: facing 6 with k 5 gives 8.
					if (b6 == phase) {
						final int sign = GfxUtil.sign(b6 - k);
						if (sign > 0) {
							b6 = (b6 + 2) % 16;
						} else if (sign < 0) {
							b6 = GfxUtil.mod(b6 - 2, 16);
						}
					}
					truck.setFrame(b6);
					truck.cooldown = 15;
					truck.computeMove(b6);
					// The first tile whose contact passes isWallHit ends the scan for this frame.
					return;
				}
				continue;
			}
			// Non-edge tile: its flag byte is added to the contacts and the truck is turned to 4
			// or 12 depending on its facing, with a short move. The scan goes on to the next tile.
			truck.contactFlags |= array[s + 1];
			int n22;
			if (truck.getFrame() <= 8) {
				n22 = 4;
			} else {
				n22 = 12;
			}
			truck.setFrame(n22);
			truck.moveLength = 4;
			truck.computeMove(n22);
			truck.cooldown = 15;
		}
	}

    /**
     * Steers the opponent toward positions[waypointIndex]; on the point itself it steers with 1.
     * Steering is applied only while lockFlags bits 0 and 1 are clear.
     */
    public final void steerTowardTarget(final int waypoint, final Truck truck, final int n) {
        int n2 = 0;
         final int n4 = truck.waypointIndex;
         int n5 = GameData.positions[n4];
         int n6 = GameData.positions[n4 + 1];
        int n7 = n5 - truck.centerX();
        int n8 = n6 - truck.centerY();
        
        if (n7 == 0 && n8 == 0) {
            n2 = 1;
        } else {
            // Frames with both cell offsets at zero count as stuck; after more than 4 in a row the
            // steering sign flips so the truck turns the other way.
            if (truck.cellX == 0 && truck.cellY == 0) {
                ++truck.stuckCount;
            } else {
                truck.stuckCount = 0;
                truck.slowTicks = 0;
            }
            if (truck.stuckCount > 4) {
                n2 = GfxUtil.sign(GfxUtil.wrapDelta(Truck.angleOf(n7, n8), truck.getDirection(), 16));
            } else {
                n2 = -GfxUtil.sign(GfxUtil.wrapDelta(Truck.angleOf(n7, n8), truck.getDirection(), 16));
            }
        }
        if ((truck.lockFlags & 3) == 0) {
            truck.steer(n2);
            truck.body.frame = truck.getFrame();
        }
        truck.updateTargets(false);
        truck.computeMove(truck.getDirection());
        // With n being updateOpponents' loop index, (player + n + 1) % 3 is this truck's own
        // slot.
        truck.updateSpeed((GameData.player + n + 1) % 3);
    }


    /**
     * Same steering as steerTowardTarget, but toward the centre of the truck whose slot is passed
     * as waypoint, with the same stuck rule of more than 4 frames.
     */
    public final void steerTowardTruck(final int waypoint, final Truck truck, final int n) {
        
         final int n3 = 0;
         final int n2 = GameData.actors[waypoint].centerX() - truck.centerX();
        final int n4 = GameData.actors[waypoint].centerY() - truck.centerY();
        int n5 = 0;
        
        if (n2 == 0 && n4 == 0) {
            n5 = 1;
        } else {
            if (truck.cellX == 0 && truck.cellY == 0) {
                ++truck.stuckCount;
            } else {
                
                truck.stuckCount = 0;
                truck.slowTicks = 0;
            }
            if (truck.stuckCount > 4) {
            	n5 = GfxUtil.sign(GfxUtil.wrapDelta(Truck.angleOf(n2, n4), truck.getDirection(), 16));
            } else {
            	n5 = -GfxUtil.sign(GfxUtil.wrapDelta(Truck.angleOf(n2, n4), truck.getDirection(), 16));
            }
        }
        if ((truck.lockFlags & 3) == 0) {
            truck.steer(n5);
            truck.body.frame = truck.getFrame();
        }
        truck.updateTargets(false);
        truck.computeMove(truck.getDirection());
        truck.updateSpeed((GameData.player + n + 1) % 3);
    }

	private final void updateTruckState(final int idx) {
		// Between half and full damage the trail is off. At full it runs until isReady; then
		// damage resets, and the truck respawns if it has lives left or the mode is head-to-head.
		if (GameData.damage[idx] >= GameData.maxDamage[idx] / 2
				&& GameData.damage[idx] < GameData.maxDamage[idx]) {
			GameData.actors[idx].trail.deactivate();
		} else if (GameData.damage[idx] >= GameData.maxDamage[idx]) {
			if (GameData.actors[idx].trail.isReady()) {
				if (GameData.lives[idx] > 0 || GameConfig.headToHead) {
					GameData.actors[idx].trail.deactivate();
					GameData.damage[idx] = 0;
					// Respawn restarts the shared hide timer and sets GameData.soundOn and phase
					// before the truck is moved.
					idleTime = 0L;
					GameData.soundOn = true;
					GameData.phase = 0;
					this.respawnTruck(idx);
					// Visibility and collisions come back only if a life remains after
					// respawnTruck; in derby mode respawnTruck first takes a life, so a truck on
					// its last life stays hidden and disabled.
					if (GameData.lives[idx] > 0) {
						GameData.actors[idx].body.visible = true;
						GameData.enabledFlags[idx] = true;
					}
					GameData.actors[idx].wasHit = false;
				}
				GameData.actors[idx].trail.reset();
			} else {
				if (GameData.lives[idx] > 0 || GameConfig.headToHead) {
					if (!GameData.actors[idx].respawnPending) {
						GameData.actors[idx].trail.activate();
						if (GameData.actors[idx].type == GameData.player
								&& !GameData.actors[idx].wasHit) {
							playSound(GameData.wreckSound, false);
						}
					}
					GameData.actors[idx].wasHit = true;
				}
				// Once the trail has run more than 500 ms the wrecked truck is hidden and left out
				// of truck contacts; until then idleTime is refreshed from the trail's start tick.
				if (idleTime > 500L) {
					GameData.actors[idx].body.visible = false;
					GameData.enabledFlags[idx] = false;
				} else {
					idleTime = GameCanvas.lastFrameTime
							- GameData.actors[idx].trail.startTick;
				}
			}
		} else {
			GameData.actors[idx].trail.deactivate();
		}
		// A truck already given a derby place keeps its trail reset every frame.
		if (GameData.actors[idx].respawnPending) {
			GameData.actors[idx].trail.reset();
		}
	}

	/**
	 * Tests each of truckA's four sides against all four of truckB's. Bit 0x2 in the combined
	 * result is a contact: truckB takes damage, throttled to one point per 400 ms as in moveTruck,
	 * and is knocked two steps clockwise (0x8) or anticlockwise (0x20), e.g. frame 15 with 0x8
	 * becomes 1.
	 */
	public final void resolveCollision(final Truck truckA, final Truck truckB) {
		final int fra2 = truckB.getFrame();
		final int fra1 = truckA.getFrame();
		fillCornerAll(this.scratchPoints, truckB, fra2);
		int n3 = 0;
		int n4 = 0;
		int n5 = 0;
		for (int i = 0; i < 4; i++) {
			fillCornerSet(this.hitBox, truckA, fra1, i);
			n3 |= GfxUtil.findSector(
					this.hitBox, this.scratchPoints);
		}
		if ((n3 & 0x2) != 0x0) {
			final int n7 = truckB.getFrame();
			if (GameData.damage[truckB.type] < GameData.maxDamage[truckB.type] && GameData.sinceHit[truckB.type] > 400L) {
			    GameData.damage[truckB.type]++;
			    GameData.sinceHit[truckB.type] = 0L;
			    GameData.hitTimes[truckB.type] = GameCanvas.lastFrameTime;
			    if (truckB.type == GameData.player){
			        if (GameData.damage[truckB.type] < GameData.maxDamage[truckB.type])
			            playSound(GameData.hitSound, true);
			        GameData.flashing = true;
			    }
			}
			else{
			    GameData.sinceHit[truckB.type] = GameCanvas.lastFrameTime - GameData.hitTimes[truckB.type];
			}
			
			// Both trucks get a cooldown (10 for A, 40 for B) and a move length (2 for A, 6 for
			// B), so truckB is pushed farther.
			truckA.cooldown = 10;
			int n9 = 0;
			int b;
			if ((n3 & 0x8) != 0x0) {
				b = GfxUtil.mod(n7 + 2, 16);
			} else if ((n3 & 0x20) != 0x0) {
				b = GfxUtil.mod(n7 - 2, 16);
			} else {
				b = n7;
			}
			truckB.body.frame = fra2;
			truckB.setFrame(b);
			truckB.cooldown = 40;
			truckA.moveLength = 2;
			truckB.moveLength = 6;
			truckB.computeMove(b);
			truckA.computeMove(truckA.getFrame());
		}
	}
    /**
     * Moves the two opponents (slots player + 1 and player + 2). Head-to-head steers each to its
     * waypoint plus jitter, flipping direction after more than 3 stuck frames. Derby decides per
     * frame between chasing the target truck and following waypoints.
     */
    private final void updateOpponents() {
        for (int i = 0; i < 2; ++i) {
            final Truck actor = GameData.actors[(GameData.player + i + 1) % 3];
            if (GameConfig.headToHead) {
                final int n2 = actor.centerX();
                final int n3 = actor.centerY();
                final int waypointIndex = actor.waypointIndex;
                final int n4 = GameData.positions[waypointIndex] + actor.jitterX;
                final int n5 = GameData.positions[waypointIndex + 1] + actor.jitterY;
                int n7 = 0;
                final int n9 = n4 - n2;
                final int n10 = n5 - n3;
                int n8 = 0;
                int n6;
                if (n9 == 0 && n10 == 0) {
                    n6 = 1;
                }
                else {
                    if (actor.cellX == 0 && actor.cellY == 0) {
                        ++actor.stuckCount;
                    }
                    else {
                        actor.stuckCount = 0;
                        actor.slowTicks = 0;
                    }
                    if (actor.stuckCount > 3) {
                        n6 = GfxUtil.sign(GfxUtil.wrapDelta(Truck.angleOf(n9, n10), actor.getDirection(), 16));
                    }
                    else {
                        n6 = -GfxUtil.sign(GfxUtil.wrapDelta(Truck.angleOf(n9, n10), actor.getDirection(), 16));
                    }
                }
                if ((actor.lockFlags & 0x3) == 0x0) {
                    actor.steer(n6);
                    actor.body.frame = actor.getFrame();
                }
                actor.updateTargets(false);
                final int direction = actor.getDirection();
                actor.updateSpeed((GameData.player + i + 1) % 3);
                actor.computeMove(direction);
            }
            else {
                final int targetIndex = actor.targetIndex;
                final int nearestWaypoint = this.findNearestWaypoint((GameData.player + i + 1) % 3);
                int ia = GameData.actors[targetIndex].waypointIndex;
                
                // Near a waypoint, and with the target truck also near one, the waypoint picked by
                // pickLinkedWaypoint is used if it is 6 or more.
                if (nearestWaypoint != -1 && ia != -1) {
                    final int linkedWaypoint;
                    if ((linkedWaypoint = Truck.pickLinkedWaypoint(nearestWaypoint, ia)) >= 6) {
                        actor.waypointIndex = linkedWaypoint;
                    }
                }
                final int n = (GameData.player + i + 1) % 3;
                // targets[n] only decides chase versus follow; the truck actually chased is the
                // Truck's own targetIndex. Only after chasing is targets[n] re-chosen by damage
                // percentage.
                if (this.pickWaypoint(n, this.targets[n]) < 6) {
                    this.steerTowardTruck(targetIndex, actor, i);
                    this.chooseBestTarget((GameData.player + i + 1) % 3);
                }
                else {
                    this.steerTowardTarget(targetIndex, actor, i);
                }
            }
        }
    }

    private final void updatePlayer() {
        Truck actor = GameData.actors[GameData.player];
        AnimatedSprite sprite = actor.body;
        if (!GameConfig.headToHead) {
            // Derby mode gives the player the waypoint index within 24 pixels, or -1; moveTruck
            // then aims the bounce at the target truck.
            actor.waypointIndex = this.findNearestWaypoint(GameData.player);
        }
        actor.updateTargets(true);
        if ((actor.lockFlags & 0x3) == 0x0) {
            actor.steer(this.steerInput);
            sprite.frame = actor.getFrame();
        }
        final int direction = actor.getDirection();
        actor.updateSpeed(GameData.player );
        actor.computeMove(direction);
        // State 195 is set later in updateFrame, after this call, so the switch to the result
        // screen happens on the next frame.
        if (this.state == 195) {
			this.state = 70;
			GameData.resultTime = GameCanvas.lastFrameTime;
			GameData.quit = false;
        }
    }

    private final void respawnTruck(final int idx) {
        Truck truck = GameData.actors[idx];
        if (GameConfig.headToHead) {
            // Head-to-head respawns onto the previous waypoint, facing waypointIndex, without using
            // a life.
            int n2 = truck.previousWaypoint();
            int timer1 = GameData.positions[n2];
            int timer2 = GameData.positions[n2 + 1];
            int waypointIndex = truck.waypointIndex;
            truck.setFrame(Truck.angleOf(GameData.positions[waypointIndex] - GameData.positions[n2], GameData.positions[waypointIndex + 1] - GameData.positions[n2 + 1]));
            truck.body.posX = timer1;
            truck.body.posY = timer2;
            return;
        }

        GameData.lives[idx]--;
        int nextInt;
        if (GameData.lives[idx] > 0) {
            final int n4;
            // Derby: picks a waypoint ordinal from 0 to n4 - 1, using the absolute value of the
            // remainder; n4 must be nonzero. The truck is placed on the previous waypoint (the
            // last one for ordinal 0) facing the picked one: with n4 10, ordinal 0 places it at
            // index 24 facing index 6.
            if ((nextInt = random.nextInt() % (n4 = (GameData.positions.length - 6) / 2)) < 0) {
                nextInt *= -1;
            }
            final int n5 = 6 + nextInt * 2;
            final int frame;
            if (nextInt == 0) {
                frame = 6 + (n4 - 1) * 2;
            }
            else {
                frame = 6 + (nextInt - 1) * 2;
            }
            final int x = GameData.positions[frame];
            final int y = GameData.positions[frame + 1];
            nextInt = Truck.angleOf(GameData.positions[n5] - GameData.positions[frame], GameData.positions[n5 + 1] - GameData.positions[frame + 1]);
            truck.setFrame(nextInt);
            // The position is the waypoint point itself, not centred as in startStage.
            truck.body.posX = x + 0;
            truck.body.posY = y + 0;
        }
    }

    /**
     * One racing frame: opponents, then player, then per truck (player first) goal test, end
     * checks, gate crossing, contact with the next truck and tile moves; then Truck.simulate, the
     * camera, and trail, state and body syncing.
     */
    private final void updateFrame() {
        this.updateOpponents();
        this.updatePlayer();
        for (int i = 0; i < 3; ++i) {
            Truck truck =GameData.actors[(GameData.player + i) % 3];
            final Truck truck2 = GameData.actors[(GameData.player + i + 1) % 3];
            this.checkTileGoal(truck);
            final int n = truck.cellX;
            final int n2 = truck.cellY;
            // The hit box is the truck's hit bounds moved by its cell offset, used for the gate
            // test below.
            this.hitBox[0] = truck.hitLeft + n;
            this.hitBox[1] = truck.hitTop + n2;
            this.hitBox[2] = truck.hitRight + n;
            this.hitBox[3] = truck.hitBottom + n2;
            if (!GameConfig.headToHead) {
                truck.resetRoad();
                // Derby end condition; the result state 70 is kept once reached.
                if ((GameData.lives[GameData.player]) < 1 || (GameData.lives[(GameData.player + 1) % 3] < 1 && GameData.lives[(GameData.player + 2) % 3] < 1)) {
                	if (this.state != 70)
                    this.state = 195;
                }
            }
            final Sprite road = truck.road;
            // The gate is tested only when the truck's road sprite differs from the last passed
            // one. Its heading nibble orients the line: headings 4 to 11 run it from an offset
            // point to the centre with flags 1, 0, others from the centre outward with flags 0, 1.
            if (truck.lastRoad != road && GameConfig.headToHead) {
                final int n3 = road.layerId & 0xF;
                if (4 <= n3 && n3 < 12) {
                    this.scratchPoints[2] = road.posX + road.width / 2;
                    this.scratchPoints[3] = road.posY + road.height / 2;
                    this.scratchPoints[0] = this.scratchPoints[2] + GameData.offsets[2 * n3];
                    this.scratchPoints[1] = this.scratchPoints[3] + GameData.offsets[2 * n3 + 1];
                    this.scratchPoints[4] = 1;
                    this.scratchPoints[5] = 0;
                }
                else {
                    this.scratchPoints[0] = road.posX + road.width / 2;
                    this.scratchPoints[1] = road.posY + road.height / 2;
                    this.scratchPoints[2] = this.scratchPoints[0] + GameData.offsets[2 * n3];
                    this.scratchPoints[3] = this.scratchPoints[1] + GameData.offsets[2 * n3 + 1];
                    this.scratchPoints[4] = 0;
                    this.scratchPoints[5] = 1;
                }
                if ((GfxUtil.findSector(this.hitBox, this.scratchPoints) & 0x1) == 0x1) {
                    final int waypointIndex = truck.waypointIndex;
                    // A crossing counts only for the sprite of the truck's current waypoint.
                    // lastRoad is updated only then, so a road entered early is retested each
                    // frame until its gate is crossed.
                    if (GameData.sprites[(waypointIndex - 6) / 2] == road) {
                        if (!GameData.actors[GameData.player].controlled && GameConfig.headToHead) {
                            truck.passWaypoint();
                        }
                        if (truck.type == GameData.player) {
                            if (truck.finishTime != 0) {
                                this.state = 195;
                            }
                        }
                        else  {
                            // nextInt() % 3 - 1 ranges from -3 to 1; the same value goes to both
                            // jitterX and jitterY.
                            final int nextInt = GfxUtil.random.nextInt() % 3 - 1;
                            final int n5 = GfxUtil.toFixed(nextInt);
                            truck.jitterX = GfxUtil.fromFixed(n5);
                            truck.jitterY = GfxUtil.fromFixed(n5);
                        }
                        truck.lastRoad = road;
                    }
                }
            }
            // Each iteration pairs a truck with the next slot, so the three iterations cover all
            // three pairs once.
            if (GameData.enabledFlags[truck.type] && GameData.enabledFlags[truck2.type]) {
                // The truck with the larger moveLength is passed first; on a tie it is truck.
                if (truck.moveLength >= truck2.moveLength) {
                    this.resolveCollision(truck, truck2);
                }
                else {
                    this.resolveCollision(truck2, truck);
                }
            }
            if (GameData.enabledFlags[(GameData.player + i) % 3]) {
                // Contacts are cleared before moveTruck so contactFlags holds only this frame's
                // tiles.
                truck.clearContact();
                this.moveTruck(truck);
            }
        }
        // Simulation runs after every move and bounce has been set, and the camera follows the
        // result.
        Truck.simulate(GameData.actors);
        this.steerCamera(this.focusTruck);
        for (int j = 0; j < 3; ++j) {
            final Truck truck = GameData.actors[(GameData.player + j) % 3];
            truck.syncTrail((GameData.player + j) % 3);
            this.updateTruckState((GameData.player + j) % 3);
            // A wrecked truck (wasHit) keeps its body where the wreck happened until it respawns.
            if (!truck.wasHit) {
                truck.syncBody();
            }
            if (GameConfig.headToHead) {
                truck.updateDistance();
            }
        }
    }

}

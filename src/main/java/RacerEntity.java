/*
 * Simulates and draws one car in a road race: the player's car is driven from key flags held by
 * RoadRaceScreen, and every other car by a simple driver model. Each tick update() picks one of
 * the two movers. Both integrate speed and sideways position over Main.timeStep, advance the car
 * along RoadRaceScreen.trackSegments and screenPoints, count laps, write finishing places into
 * ChampionshipScreen, and settle contacts by pushing back speed and setting both cars spinning.
 * Static fields such as gearCount, maxSpeed, steer bounds and paint caches are shared by every car
 * and reset by each constructor. paint() projects the car to the screen, spawns dirt and smoke
 * particles, queues a sprite and marks the car on the minimap.
 */
import javax.microedition.lcdui.Graphics;

public final class RacerEntity {

   /**
    * Number of frames animFrame cycles through in paint before wrapping to 0.
    */
   static int frameCount = 3;
   int animFrame;
   int animTick;
   static int bandCount = 7;
   /**
    * Along-track distance bands used by paint for opponents: bandFrames gives the first sprite
    * frame of each band and bandSpans its column count. With every span 1, the column always
    * clamps to 0, so the frame is just bandFrames[band], unflipped.
    */
   static int bandSpans[] = {
      1, 1, 1, 1, 1, 1, 1
   };
   static int bandFrames[] = {
      44, 47, 50, 52, 54, 55, 56
   };
   /**
    * Set to 0 by each constructor. With 0, updatePlayer ignores gear keys and drives automatically
    * by phase. Any other value enables manual shifting.
    */
   static int raceState = 0;
   static final int displayTopSpeeds[] = {205, 290, 345};
   /**
    * Per difficulty, acceleration per gear index. The row length also sets gearCount: 7, 8 or 9
    * gears.
    */
   static final int accelTable[][] = {
      {
         0, 7, 23, 20, 15, 5, 3
      },
      {
         0, 7, 28, 19, 15, 10, 5, 3
      },
      {
         0, 10, 28, 19, 19, 15, 10, 5, 4
      }
   };
   /**
    * Per difficulty, the top speed of each gear index. The last entry becomes maxSpeed. Gear 1
    * spans only 0..80 and is skipped when shifting.
    */
   static final int gearSpeedLimits[][] = {
      {
         0, 80, 328, 800, 1100, 1350, 1670
      },
      {
         0, 80, 410, 925, 1250, 1450, 1650, 1780
      },
      {
         0, 80, 400, 900, 1200, 1350, 1625, 1850, 2000
      }
   };
   int gearIndex;
   int gearLevel;
   static int gearCount = 0;
   /**
    * Percent of maxSpeed an opponent aims for, indexed by the absolute curve value of the segment
    * ahead.
    */
   static final int torqueTable[][] = {
      {
         100, 95, 90, 82, 75, 70, 65, 58
      },
      {
         100, 95, 87, 79, 70, 60, 55, 48
      },
      {
         100, 95, 85, 75, 65, 58, 50, 45
      }
   };
   /**
    * Percent per difficulty and track, taken as the base of straightSpeedFactor in the
    * constructor.
    */
   static final int gripTable[][] = {
      {
         99, 99, 97, 99, 99, 101
      },
      {
         100, 104, 101, 99, 104, 104
      },
      {
         99, 101, 97, 100, 100, 98
      }
   };
   /**
    * Percent per difficulty and track, taken as the base of curveSpeedFactor in the constructor.
    */
   static final int steerTable[][] = {
      {
         96, 96, 96, 94, 95, 96
      },
      {
         102, 105, 110, 101, 97, 99
      },
      {
         101, 104, 107, 103, 103, 99
      }
   };
   /**
    * Per difficulty and lane, the upper bound of the random jitter and the penalty subtracted from
    * the straight factor.
    */
   static final int brakeTable[][] = {
      {
         0, 2, 8, 12, 15, 15
      },
      {
         0, 2, 8, 12, 15, 15
      },
      {
         0, 3, 5, 11, 14, 14
      }
   };
   int curveSpeedFactor;
   int straightSpeedFactor;
   /**
    * Speed offsets chosen by updateOpponent from the opponent's position against cars[5], one
    * entry per difficulty.
    */
   static final int biasAhead[] = {
      -125, -100, -110
   };
   static final int biasFarBehind[] = {
      -75, -120, -200
   };
   static final int biasBehind[] = {
      0, 0, -15
   };
   static final int biasFarAhead[] = {
      50, 60, 25
   };
   static final int biasRange[] = {
      102400, 102400, 102400
   };
   /**
    * Added only to the speed used for distanceStep, never to speed itself. It eases toward
    * targetSpeedBias.
    */
   int speedBias;
   int targetSpeedBias;
   /**
    * Deceleration per round used for braking. Opponents that have finished use half of it.
    */
   static final int brakeForce[] = {
      25, 30, 35
   };
   /**
    * Cap on |lateralSpeed|, indexed by round on curves and by 0 on straights.
    */
   static final int maxSideSpeed[] = {
      150, 150, 150
   };
   static int maxSteerSpeed = 0;
   /**
    * Steering acceleration, indexed the same way as maxSideSpeed. Every entry is 20, so the result
    * is 20 in every case.
    */
   static final int steerForces[] = {
      20, 20, 20
   };
   static int steerForce = 0;
   /**
    * Fixed deceleration applied to the player near a steering bound above speed 500.
    */
   static final int edgeBrake[] = {
      -50, -50, -50
   };
   /**
    * Sideways band that counts as near the edge. It is ±4000 by default and widened to 5333 on
    * either side by flag bits in segment column 6.
    */
   static int steerMin = 0;
   static int steerMax = 0;
   int boost;
   boolean isPlayer;
   int laneIndex;
   int difficulty;
   /**
    * Position along one lap, wrapped to 0..trackLength. totalDistance grows without wrapping and
    * is what ranking and contact tests compare.
    */
   int trackPos;
   /**
    * Sideways offset from the road centre. The player is clamped to ±8000 and opponents to ±3200.
    */
   int lateralPos;
   int speed;
   int targetSpeed;
   boolean hasTargetSpeed;
   static int maxSpeed = 0;
   int lateralSpeed;
   int targetLateralPos;
   int accel;
   int steerAccel;
   boolean throttle;
   public int distanceStep;
   int scaleFactor;
   int totalDistance;
   static boolean launchBoost = false;
   static boolean firstUpshift = false;
   int homeLateralPos;
   boolean hasTargetLane;
   boolean onWheels;
   int spinAngle;
   int prevSpinAngle;
   int spinRate;
   /**
    * Paint scratch results shared by all cars. Opponents overwrite them every frame, while the
    * player reuses its first projection through cachedY.
    */
   static int cachedTrackPoint[] = null;
   static int cachedScreenPoint[] = null;
   byte carPalette;
   int mapPointIndex;
   int nextMapPointIndex;
   int segmentIndex;
   int nextSegmentIndex;
   int segmentProgress;
   boolean onStraight;
   /**
    * Starts at -1, so the first entry into segment 0 counts as lap 0.
    */
   int lapCount;
   /**
    * Race position index: 5 minus the number of opponents this car is ahead of.
    */
   int rankIndex;
   /**
    * Frames left before the next edge bump can lift the player's sprite.
    */
   int bumpTimer = 0;
   boolean nearEdge;
   boolean slipping;
   static int cachedY = 0;
   static final int speedTable[] = {
      50, 55, 60, 65, 70
   };

   public RacerEntity(boolean player, int lane, int startPos, int startLateral, int side) {
      isPlayer = player;
      laneIndex = lane;
      totalDistance = startPos;
      trackPos = startPos;
      homeLateralPos = startLateral;
      targetLateralPos = startLateral;
      lateralPos = startLateral;
      hasTargetLane = false;
      carPalette = (byte) side;
      segmentIndex = 0;
      mapPointIndex = 0;
      onWheels = true;
      // Shared by all cars, so the round current when the last car is built decides it for every
      // car.
      gearCount = accelTable[ChampionshipScreen.round].length;
      targetSpeedBias = 0;
      speedBias = targetSpeedBias;
      maxSteerSpeed = maxSideSpeed[0];
      hasTargetSpeed = false;
      speed = targetSpeed = 0;
      lateralSpeed = 0;
      gearIndex = gearLevel = 0;
      difficulty = ChampionshipScreen.round;
      // Example: round 0 has 7 gears, so maxSpeed = gearSpeedLimits[0][6] = 1670.
      maxSpeed = gearSpeedLimits[difficulty][gearCount - 1];
      lapCount = -1;
      rankIndex = 5;
      // Finds the segment containing startPos: column 2 is a segment's start and column 0 its
      // length. The scan stops at the last segment, so positions past the end land there.
      for(; segmentIndex < RoadRaceScreen.trackSegments.length - 1 && startPos >= RoadRaceScreen.trackSegments[segmentIndex][2] + RoadRaceScreen.trackSegments[segmentIndex][0]; segmentIndex++);
      segmentProgress = startPos - RoadRaceScreen.trackSegments[segmentIndex][2];
      // Column 5 is the segment's curve value, and zero marks a straight here. Later segment
      // changes in updatePlayer use |value| <= 1 instead.
      onStraight = RoadRaceScreen.trackSegments[segmentIndex][5] == 0;
      nextSegmentIndex = (segmentIndex + 1) % RoadRaceScreen.trackSegments.length;
      // Finds the screenPoints interval whose start, column 0, is the last one not above startPos.
      // The scan needs a later entry beyond startPos to stop.
      for(; startPos >= RoadRaceScreen.screenPoints[mapPointIndex + 1][0]; mapPointIndex++);
      // The modulus is length - 1, so the last screenPoints entry only closes the final interval
      // and is never a current index.
      nextMapPointIndex = (mapPointIndex + 1) % (RoadRaceScreen.screenPoints.length - 1);
      if(isPlayer) {
         // The camera heading starts at the player's segment heading, column 3.
         RoadRaceScreen.focusHeading = RoadRaceScreen.trackSegments[segmentIndex][3];
      } else {
         // Opponents aim for top speed from the start. The player's target comes from gear
         // choices.
         targetSpeed = maxSpeed;
      }
      steerMin = -4000;
      steerMax = 4000;
      raceState = 0;
      animFrame = 0;
      launchBoost = false;
      // Lets the first upshift of the race qualify for the launch boost.
      firstUpshift = true;
      if(isPlayer) {
         // Forces paint to project the player once more and cache its screen row.
         cachedY = -1;
      }
      throttle = true;
      // Random reduction in 0..brakeTable[difficulty][lane]. It lowers both speed factors, which
      // are used as parts per 100 in updateOpponent's target speed.
      int brakeJitter = Math.abs(GameCanvas.random.nextInt()) % (brakeTable[difficulty][laneIndex] + 1);
      curveSpeedFactor = steerTable[difficulty][ChampionshipScreen.selectedTrack] - brakeJitter;
      // Example: with difficulty 0, track 0, jitter 5 and a grid-slot brake entry of 8,
      // straightSpeedFactor = 99 - (8 - 5) = 96 and curveSpeedFactor = 96 - 5 = 91.
      straightSpeedFactor = gripTable[difficulty][ChampionshipScreen.selectedTrack] - (brakeTable[difficulty][ChampionshipScreen.gridSlots[laneIndex]] - brakeJitter);
   }

   public final void update() {
      if(isPlayer) {
         updatePlayer();
         return;
      }
      // While phase is 2, opponents stand still, but the player still goes through updatePlayer
      // for gear presses.
      if(RoadRaceScreen.phase != 2) {
         updateOpponent();
      }
   }

   private void updatePlayer() {
      // Each key flag is cleared once read, so one press gives one shift.
      if(raceState != 0) {
         if(RoadRaceScreen.upHeld) {
            if(gearLevel < gearCount - 1) {
               gearLevel++;
               // Gear 1 is skipped in both directions, so one press moves between levels 0 and 2.
               if(gearLevel == 1)
               {
                  gearLevel++;
               }
               // The car now accelerates or brakes toward the top speed of the selected gear.
               targetSpeed = gearSpeedLimits[difficulty][gearLevel];
            }
            // An upshift during phase 2, more than 2000 ms after the countdown began, sets the
            // launch flag. It is checked only on the first press, because firstUpshift is cleared
            // below.
            if(firstUpshift && RoadRaceScreen.phase == 2 && RoadRaceScreen.now - RoadRaceScreen.countdownStart > 2000L) {
               launchBoost = true;
            }
            firstUpshift = false;
            RoadRaceScreen.upHeld = false;
         } else
         if(RoadRaceScreen.downHeld) {
            if(gearLevel > 0) {
               gearLevel--;
               if(gearLevel == 1)
               {
                  gearLevel--;
               }
               targetSpeed = gearSpeedLimits[difficulty][gearLevel];
            }
            RoadRaceScreen.downHeld = false;
         }
      }
      // In phase 2 only shifting is processed. Nothing moves.
      if(RoadRaceScreen.phase == 2) {
         return;
      }
      slipping = false;
      // Automatic driving. Holding down in gear, or any phase other than 1, brakes and shows smoke
      // while still moving. In phase 1 with throttle the car aims at top-gear speed. Without
      // throttle it holds its speed until up is pressed.
      if(raceState == 0) {
         if(RoadRaceScreen.downHeld && gearIndex > 0 || RoadRaceScreen.phase != 1) {
            throttle = false;
            accel = -brakeForce[ChampionshipScreen.round];
            if(speed > 0) {
               slipping = true;
            }
         } else
         if(RoadRaceScreen.phase == 1) {
            if(throttle) {
               accel = accelTable[difficulty][gearIndex];
               gearLevel = gearCount - 1;
               targetSpeed = gearSpeedLimits[difficulty][gearLevel];
            } else {
               targetSpeed = speed;
               accel = 0;
               if(RoadRaceScreen.upHeld) {
                  throttle = true;
               }
            }
         }
      } else
      if(speed < targetSpeed) {
         accel = accelTable[difficulty][gearIndex];
      } else
      if(speed > targetSpeed) {
         accel = -brakeForce[ChampionshipScreen.round];
         slipping = true;
      } else {
         accel = 0;
      }
      // Accelerating in gear index 1 also shows smoke.
      if(gearIndex == 1 && accel > 0)
      {
         slipping = true;
      }
      // Within 250 of either steering bound the car vibrates. Above speed 500, accel is also
      // replaced by the fixed edgeBrake deceleration.
      if(lateralPos + 250 > steerMax || lateralPos - 250 < steerMin) {
         if(speed > 500) {
            accel = edgeBrake[ChampionshipScreen.round];
         }
         nearEdge = true;
         if(speed > 0) {
            GameCanvas.vibrate();
         }
      } else {
         nearEdge = false;
      }
      // Curve segments use the round's entry and straights use entry 0.
      steerForce = steerForces[RoadRaceScreen.trackSegments[segmentIndex][5] != 0 ? ChampionshipScreen.round : 0];
      // Left and right push sideways. With no key held, steerAccel opposes lateralSpeed to bring
      // it back to zero. Holding down lets it coast. At speed 0 the previous steerAccel is kept.
      if(speed > 0) {
         if(RoadRaceScreen.leftHeld) {
            steerAccel = -steerForce;
         } else
         if(RoadRaceScreen.rightHeld) {
            steerAccel = steerForce;
         } else
         if(RoadRaceScreen.downHeld) {
            steerAccel = 0;
         } else
         if(lateralSpeed > 0) {
            steerAccel = -steerForce;
         } else
         if(lateralSpeed < 0) {
            steerAccel = steerForce;
         } else {
            steerAccel = 0;
         }
      }
      int prevSpeed = speed;
      speed += accel * Main.timeStep;
      // On curves the player never drops below 500. The floor is applied before the zero clamp and
      // the gear logic.
      if(!onStraight && speed < 500) {
         speed = 500;
      }
      if(speed < 0) {
         speed = 0;
      }
      // Speed above the current gear's limit, or sitting in gear 0 with a higher level chosen,
      // steps gearIndex up. Once gearIndex equals gearLevel the speed is capped instead. Example:
      // difficulty 0, gearIndex 2, speed 330 > 328 and gearLevel 6 gives gearIndex 3.
      if(speed > gearSpeedLimits[difficulty][gearIndex] || gearIndex == 0 && gearLevel > 0) {
         if(gearIndex != gearLevel) {
            gearIndex++;
            RoadRaceScreen.gearDirty = true;
            // A launch flagged above skips one extra gear on its first upshift. The flag is
            // consumed immediately.
            if(launchBoost) {
               gearIndex++;
               launchBoost = false;
            }
         } else {
            speed = gearSpeedLimits[difficulty][gearIndex];
         }
      } else
      if(gearIndex == 0) {
         if(speed < 0) {
            speed = 0;
         }
      } else
      if(speed < gearSpeedLimits[difficulty][gearIndex - 1]) {
         gearIndex--;
         RoadRaceScreen.gearDirty = true;
         if(gearIndex == gearLevel) {
            speed = gearSpeedLimits[difficulty][gearIndex];
         }
      } else
      if(speed < 0) {
         speed = 0;
      }
      // Distance this step is a*t*t/2 + v*t, with v = previous speed plus speedBias. Example:
      // accel 7, timeStep 2, prevSpeed 100, offset 0 gives 14 + 200 = 214. Negative results are
      // clamped so a car never rolls backwards.
      distanceStep = (accel * (Main.timeStep * Main.timeStep) >> 1) + Main.timeStep * (prevSpeed + speedBias);
      if(distanceStep < 0) {
         distanceStep = 0;
      }
      // For the first 10000 ms after raceStartTime in phase 1, this step's distance is added to
      // GameCanvas.loadedSize.
      if(RoadRaceScreen.phase == 1 && RoadRaceScreen.now - RoadRaceScreen.raceStartTime < 10000L)
      {
         GameCanvas.loadedSize += distanceStep;
      }
      // Recomputed every step because the sideways cap depends on the current segment type.
      maxSteerSpeed = maxSideSpeed[RoadRaceScreen.trackSegments[segmentIndex][5] != 0 ? ChampionshipScreen.round : 0];
      int prevLateralSpeed = lateralSpeed;
      lateralSpeed += steerAccel * Main.timeStep;
      if(lateralSpeed > maxSteerSpeed) {
         lateralSpeed = maxSteerSpeed;
      } else
      if(lateralSpeed < -maxSteerSpeed)
      {
         lateralSpeed = -maxSteerSpeed;
      }
      // With no key held, once the centring push has brought lateralSpeed to zero or past it, both
      // are zeroed so the car does not wobble back and forth.
      if(!RoadRaceScreen.downHeld && !RoadRaceScreen.leftHeld && !RoadRaceScreen.rightHeld && (steerAccel > 0 && lateralSpeed >= 0 || steerAccel < 0 && lateralSpeed <= 0)) {
         steerAccel = lateralSpeed = 0;
      }
      // scaleFactor is in 256ths and scales steering travel. Below speed 256 it equals speed, so
      // speed 128 steers at half rate. On curves above 856 it shrinks: speed 1400 gives 256 -
      // (544*22 >> 7) = 256 - 93 = 163.
      if(speed < 256) {
         scaleFactor = speed;
      } else
      if(!onStraight && speed > 856) {
         scaleFactor = 256 - ((speed - 856) * 22 >> 7);
      } else {
         scaleFactor = 256;
      }
      // A spin moves spinAngle toward zero by spinRate each step. The product test ends the spin
      // when the angle reaches zero or crosses it, for example -75 rising by 15 per step.
      prevSpinAngle = spinAngle;
      if(spinAngle != 0) {
         spinAngle += spinRate * Main.timeStep;
         if(spinAngle * spinRate >= 0) {
            spinAngle = spinRate = 0;
            onWheels = true;
         }
      }
      // Same kinematic formula as distanceStep. The spin drift is added unscaled, while steering
      // travel is scaled by scaleFactor/256.
      int lateralStep = (steerAccel * (Main.timeStep * Main.timeStep) >> 1) + Main.timeStep * prevLateralSpeed;
      lateralPos += prevSpinAngle * Main.timeStep + (spinRate * (Main.timeStep * Main.timeStep) >> 1) + (lateralStep * scaleFactor >> 8);
      // curves push the car sideways in proportion to the distance covered
      if(RoadRaceScreen.trackSegments[RoadRaceScreen.focusSegment][1] != 0) {
         // Folds the focus segment's curve value into 0..511. The divisor reads the table 128
         // entries, a quarter of 512, further on. The drift is 4 times distanceStep times that
         // ratio, signed by the curve.
         int slopeIndex = (RoadRaceScreen.trackSegments[RoadRaceScreen.focusSegment][5] + 512) % 512;
         lateralPos -= (int) (4L * ((long) distanceStep * RoadRaceScreen.sineTable[slopeIndex] / RoadRaceScreen.sineTable[128 + slopeIndex]));
      }
      // This clamp is wider than steerMin/steerMax. Those only trigger the edge effects.
      if(lateralPos > 8000) {
         lateralPos = 8000;
      } else
      if(lateralPos < -8000)
      {
         lateralPos = -8000;
      }
      trackPos = (trackPos + distanceStep) % RoadRaceScreen.trackLength;
      totalDistance += distanceStep;
      // At most one map interval is advanced per step, so a step must be shorter than any
      // interval.
      if(trackPos >= RoadRaceScreen.screenPoints[mapPointIndex + 1][0]) {
         mapPointIndex = nextMapPointIndex;
         nextMapPointIndex = (mapPointIndex + 1) % (RoadRaceScreen.screenPoints.length - 1);
      }
      // A loop, so one large step can pass several short segments. Progress carries over into the
      // next segment.
      for(segmentProgress += distanceStep; segmentProgress >= RoadRaceScreen.trackSegments[segmentIndex][0];) {
         segmentProgress -= RoadRaceScreen.trackSegments[segmentIndex][0];
         segmentIndex = nextSegmentIndex;
         nextSegmentIndex = (segmentIndex + 1) % RoadRaceScreen.trackSegments.length;
         onStraight = Math.abs(RoadRaceScreen.trackSegments[segmentIndex][5]) <= 1;
         // Bit 2 of column 6 widens the left bound and bit 1 the right.
         steerMin = (RoadRaceScreen.trackSegments[segmentIndex][6] & 2) == 0 ? -4000 : -5333;
         steerMax = (RoadRaceScreen.trackSegments[segmentIndex][6] & 1) == 0 ? 4000 : 5333;
         // Entering segment 0 means crossing the line. The lap counter and map index reset here.
         if(segmentIndex == 0) {
            lapCount++;
            RoadRaceScreen.lapDirty = true;
            nextMapPointIndex = mapPointIndex = 0;
            if(lapCount >= 1)
            {
               RoadRaceScreen.lapBlinkTime = RoadRaceScreen.now;
            }
            // In choice 2, a lap faster than the stored best for this track replaces it and shows
            // its time for 4000 ms. lapStartTime of -1 means no lap has been timed yet.
            if(GameScreen.selectedChoice == 2) {
               if(RoadRaceScreen.lapStartTime != -1L && RoadRaceScreen.now - RoadRaceScreen.lapStartTime < ChampionshipScreen.bestRaceTimes[ChampionshipScreen.selectedTrack]) {
                  RoadRaceScreen.formatTime(RoadRaceScreen.now - RoadRaceScreen.lapStartTime, RoadRaceScreen.timeDigits);
                  RoadRaceScreen.noticeText = new String(RoadRaceScreen.timeDigits);
                  ChampionshipScreen.bestRaceTimes[ChampionshipScreen.selectedTrack] = (int) (RoadRaceScreen.now - RoadRaceScreen.lapStartTime);
                  RoadRaceScreen.noticeEndTime = RoadRaceScreen.now + 4000L;
               }
               RoadRaceScreen.lapStartTime = RoadRaceScreen.now;
            }
            // The race ends for the player on the final lap, or at any line crossing once another
            // car has already finished.
            if(lapCount == RoadRaceScreen.lapsTotal || RoadRaceScreen.nextCarIndex != 0) {
               RoadRaceScreen.phase = 3;
               GameCanvas.playSound(2, 1);
               RoadRaceScreen.pauseMenuShown = false;
               int lane = laneIndex;
               // nextCarIndex is the finishing place. It fills placements, awards rankPoints to
               // this lane and moves on to the next place.
               ChampionshipScreen.placements[RoadRaceScreen.nextCarIndex] = laneIndex;
               ChampionshipScreen.placementPoints[lane] = ChampionshipScreen.rankPoints[RoadRaceScreen.nextCarIndex];
               ChampionshipScreen.score[lane] += ChampionshipScreen.placementPoints[lane];
               RoadRaceScreen.nextCarIndex++;
               RoadRaceScreen.phaseStartTime = RoadRaceScreen.now;
               // Race time excludes time spent paused.
               RoadRaceScreen.finishTime = RoadRaceScreen.now - RoadRaceScreen.raceStartTime - RoadRaceScreen.pausedTime;
               RoadRaceScreen.formatTime(RoadRaceScreen.finishTime, RoadRaceScreen.timeDigits);
               RoadRaceScreen.resultText = new String(RoadRaceScreen.timeDigits);
               if(GameScreen.selectedChoice == 2) {
                  // Inserts into the track's sorted five-entry table by scanning up from the
                  // bottom, shifting slots down and dropping the last. Example: [10,20,30,40,50]
                  // with time 25 stops at row 2 and becomes [10,20,25,30,40].
                  for(ChampionshipScreen.cursorRow = 5; ChampionshipScreen.cursorRow > 0 && RoadRaceScreen.finishTime < ChampionshipScreen.bestLapTimes[ChampionshipScreen.selectedTrack][ChampionshipScreen.cursorRow - 1]; ChampionshipScreen.cursorRow--);
                  if(ChampionshipScreen.cursorRow < 5) {
                     for(int slot = 3; slot >= ChampionshipScreen.cursorRow; slot--)
                     {
                        ChampionshipScreen.bestLapTimes[ChampionshipScreen.selectedTrack][slot + 1] = ChampionshipScreen.bestLapTimes[ChampionshipScreen.selectedTrack][slot];
                     }
                     ChampionshipScreen.bestLapTimes[ChampionshipScreen.selectedTrack][ChampionshipScreen.cursorRow] = (int) RoadRaceScreen.finishTime;
                  }
               }
            } else {
               if(lapCount > 0)
               {
                  GameCanvas.playSound(3, 1);
               }
            }
         }
         // Refreshed at each segment change until the final lap is done.
         if(lapCount < RoadRaceScreen.lapsTotal) {
            RoadRaceScreen.computeFinishDistance();
         }
      }

      // Only the first carCount - 1 cars are compared, so the player's own entry in cars is left
      // out.
      int prevRank = rankIndex;
      rankIndex = 5;
      for(int carIdx = 0; carIdx < RoadRaceScreen.carCount - 1; carIdx++) {
         if(totalDistance > RoadRaceScreen.cars[carIdx].totalDistance) {
            rankIndex--;
         }
      }

      // A change of place makes the HUD blink and redraw the rank.
      if(prevRank != rankIndex) {
         RoadRaceScreen.rankBlinkTime = RoadRaceScreen.now;
         RoadRaceScreen.rankDirty = true;
      }
      // Contact test: along-track half length 1150 and sideways half width 800. laneIndex
      // identifies the car itself.
      for(int carIdx = 0; carIdx < RoadRaceScreen.carCount; carIdx++) {
         RacerEntity other = RoadRaceScreen.cars[carIdx];
         if(other.laneIndex != laneIndex && (totalDistance - 1150 < other.totalDistance + 1150 && totalDistance + 1150 > other.totalDistance - 1150 || totalDistance - 1150 > (other.totalDistance + 1150) - other.distanceStep && totalDistance + 1150 < other.totalDistance - 1150 && distanceStep < other.distanceStep) && lateralPos - 800 < other.lateralPos + 800 && lateralPos + 800 > other.lateralPos - 800) {
            // the other car was overtaken within this step: move it back behind us
            if(totalDistance + 1150 < other.totalDistance - 1150 || totalDistance - (other.totalDistance - other.distanceStep) >= 0 && totalDistance - distanceStep > other.totalDistance - other.distanceStep) {
               // Sets other.totalDistance to exactly totalDistance - 2300, one car length behind.
               // trackPos and segmentProgress move by the same amount.
               int overlap = other.totalDistance - totalDistance + 2300;
               other.totalDistance -= overlap;
               other.trackPos -= overlap;
               if(other.trackPos < 0) {
                  other.trackPos += RoadRaceScreen.trackLength;
               }
               // A negative segmentProgress means the pushback crossed a segment start. Step back one
               // segment, wrapping to the last, and rebuild progress from trackPos, which has
               // already been wrapped into 0..trackLength.
               other.segmentProgress -= overlap;
               if(other.segmentProgress < 0) {
                  other.segmentIndex = (other.segmentIndex + (RoadRaceScreen.trackSegments.length - 1)) % RoadRaceScreen.trackSegments.length;
                  other.nextSegmentIndex = (other.segmentIndex + 1) % RoadRaceScreen.trackSegments.length;
                  other.segmentProgress = other.trackPos - RoadRaceScreen.trackSegments[other.segmentIndex][2];
               }
            }
            if(RoadRaceScreen.phase == 1) {
               GameCanvas.playSound(4, 1);
               GameCanvas.vibrate();
            }
            // If clearly ahead, this car slows the other by half their speed gap when that gap is
            // over 1000, or else by 150. Otherwise this car loses 300.
            if(totalDistance > other.totalDistance + 1150) {
               if(other.speed - speed > 1000) {
                  other.speed -= (other.speed - speed) / 2;
               } else {
                  other.speed -= 150;
               }
               if(other.speed < 0) {
                  other.speed = 0;
               }
            } else {
               speed -= 300;
               if(speed < 0)
               {
                  speed = 0;
               }
            }
            // Both cars spin in opposite directions, so the spin drift pushes them apart sideways.
            onWheels = false;
            if(lateralPos < other.lateralPos) {
               spinAngle = -75;
               spinRate = 15;
            } else {
               spinAngle = 75;
               spinRate = -15;
            }
            other.spinAngle = -spinAngle;
            other.spinRate = -spinRate;
            // Only the first contact found is settled in a step.
            return;
         }
      }

   }

   private void updateOpponent()
   {
      if(gearIndex < gearSpeedLimits.length - 1 && speed > gearSpeedLimits[difficulty][gearIndex])
      {
         gearIndex++;
      }
      else
      if(gearIndex > 0 && speed <= gearSpeedLimits[difficulty][gearIndex - 1])
      {
         gearIndex--;
      }
      // Finished opponents coast down at half braking force.
      if(lapCount >= RoadRaceScreen.lapsTotal)
      {
         accel = -brakeForce[ChampionshipScreen.round] / 2;
      } else
      if(speed < targetSpeed)
      {
         // Lower lanes accelerate harder: lane 0 adds 4 and lane 4 adds nothing. For example, a
         // table value of 28 becomes 31 in lane 1.
         accel = accelTable[difficulty][gearIndex] + 4 - laneIndex;
      }
      else
      if(speed > targetSpeed)
      {
         accel = -brakeForce[ChampionshipScreen.round];
      } else
      {
         accel = 0;
      }
      int prevSpeed = speed;
      speed += accel * Main.timeStep;
      if(speed < 0)
      {
         speed = 0;
      }
      if(lapCount < RoadRaceScreen.lapsTotal)
      {
         // This second pass also skips gear 1, pulls a stopped car that has a target out of gear
         // 0, and never shifts below gear 2.
         if(speed > gearSpeedLimits[difficulty][gearIndex] && gearIndex < gearCount - 1 || speed == 0 && targetSpeed > 0)
         {
            if(++gearIndex == 1)
            {
               gearIndex++;
            }
         } else
         if(gearIndex > 2 && speed < gearSpeedLimits[difficulty][gearIndex - 1])
         {
            gearIndex--;
         }
      }
      // Speed bias by position relative to cars[5]: ahead gives a negative offset, far behind
      // (beyond biasRange) gives biasFarBehind, otherwise biasBehind. It ramps 2 per
      // timeStep toward that target.
      targetSpeedBias = totalDistance > RoadRaceScreen.cars[5].totalDistance ? biasAhead[difficulty] : RoadRaceScreen.cars[5].totalDistance - totalDistance > biasRange[difficulty] ?
        biasFarBehind[difficulty] : (totalDistance - RoadRaceScreen.cars[5].totalDistance < biasRange[difficulty] ?
        biasBehind[difficulty]: biasFarAhead[difficulty]);
      // Example: with timeStep 2, the bias moves 4 per step toward the target and stops exactly on
      // it.
      if(speedBias < targetSpeedBias)
      {
         speedBias += 2 * Main.timeStep;
         if(speedBias > targetSpeedBias)
         {
            speedBias = targetSpeedBias;
         }
      } else
      if(speedBias > targetSpeedBias)
      {
         speedBias -= 2 * Main.timeStep;
         if(speedBias < targetSpeedBias)
         {
            speedBias = targetSpeedBias;
         }
      }
      distanceStep = (accel * (Main.timeStep * Main.timeStep) >> 1) + Main.timeStep * (prevSpeed + speedBias);
      if(distanceStep < 0)
      {
         distanceStep = 0;
      }
      if(onWheels && speed > 0 && lateralPos != targetLateralPos)
      {
         int blocker;
         // Every other car is scanned. One blocks when it lies toward homeLateralPos and is
         // within 1024 along the track, or 8192 for the player, the last car. When blocked, the
         // change is dropped by keeping the current position as the target.
         for(blocker = 0; blocker < RoadRaceScreen.carCount && (blocker == laneIndex || Math.abs(totalDistance - (RoadRaceScreen.cars[blocker].totalDistance + (blocker < laneIndex ? 0 : RoadRaceScreen.cars[blocker].distanceStep))) >= (blocker < RoadRaceScreen.carCount - 1 ? 1024 : 8192) || (lateralPos - RoadRaceScreen.cars[blocker].lateralPos) * (homeLateralPos - lateralPos) >= 0); blocker++);
         // Only an unblocked car moves. It goes 100 per timeStep toward the target, within ±3200
         // and without overshooting.
         if(blocker == RoadRaceScreen.carCount)
         {
            if(lateralPos < targetLateralPos)
            {
               lateralPos += 100 * Main.timeStep;
               if(lateralPos > 3200)
               {
                  lateralPos = 3200;
               }
               if(lateralPos - targetLateralPos > 0)
               {
                  lateralPos = targetLateralPos;
               }
            } else
            if(lateralPos > targetLateralPos)
            {
               lateralPos -= 100 * Main.timeStep;
               if(lateralPos < -3200)
               {
                  lateralPos = -3200;
               }
               if(lateralPos - targetLateralPos < 0)
               {
                  lateralPos = targetLateralPos;
               }
            }
         } else
         {
            targetLateralPos = lateralPos;
         }
      }
      // Opponents end a spin when the angle reaches zero or passes it, as the player does.
      // Recovery keeps the current position as the lane target.
      boolean recovered = false;
      prevSpinAngle = spinAngle;
      if(spinAngle != 0)
      {
         if((spinAngle += spinRate * Main.timeStep) * spinRate >= 0)
         {
            spinAngle = 0;
            spinRate = 0;
            onWheels = true;
            recovered = true;
         }
      }
      lateralPos += prevSpinAngle * Main.timeStep + (spinRate * (Main.timeStep * Main.timeStep) >> 1);
      if(lateralPos > 3200)
      {
         lateralPos = 3200;
      } else
      if(lateralPos < -3200)
      {
         lateralPos = -3200;
      }
      if(recovered)
      {
         targetLateralPos = lateralPos;
      }
      // Opponents wrap trackPos like the player, but segments are tracked from trackPos through
      // the loop below.
      trackPos = (trackPos + distanceStep) % RoadRaceScreen.trackLength;
      totalDistance += distanceStep;
      segmentProgress += distanceStep;
      if(trackPos >= RoadRaceScreen.screenPoints[mapPointIndex + 1][0])
      {
         mapPointIndex = nextMapPointIndex;
         nextMapPointIndex = (mapPointIndex + 1) % (RoadRaceScreen.screenPoints.length - 1);
      }
      // Advances segments while trackPos lies past the current one. On the last segment, trackPos
      // below 20000 means it has already wrapped past the line. The for update rebuilds
      // segmentProgress even after continue.
      for(; trackPos < 20000 && segmentIndex == RoadRaceScreen.trackSegments.length - 1 || trackPos - RoadRaceScreen.trackSegments[segmentIndex][2] >= RoadRaceScreen.trackSegments[segmentIndex][0]; segmentProgress = trackPos - RoadRaceScreen.trackSegments[segmentIndex][2])
      {
         // A new segment clears hasTargetSpeed and hasTargetLane so both are chosen again for it.
         hasTargetSpeed = false;
         segmentIndex = nextSegmentIndex;
         nextSegmentIndex = (segmentIndex + 1) % RoadRaceScreen.trackSegments.length;
         onStraight = RoadRaceScreen.trackSegments[segmentIndex][5] == 0;
         hasTargetLane = false;
         if(segmentIndex == 0)
         {
            lapCount++;
            mapPointIndex = 0;
            nextMapPointIndex = 0;
            // Records this opponent's finishing place and points. The race phase is left alone.
            if(lapCount == RoadRaceScreen.lapsTotal)
            {
               int lane = laneIndex;
               ChampionshipScreen.placements[RoadRaceScreen.nextCarIndex] = laneIndex;
               ChampionshipScreen.placementPoints[lane] = ChampionshipScreen.rankPoints[RoadRaceScreen.nextCarIndex];
               ChampionshipScreen.score[lane] += ChampionshipScreen.placementPoints[lane];
               RoadRaceScreen.nextCarIndex++;
            }
         }
         // A right-valued next curve sets the home lane to +2400, and continue skips the check
         // below. A left-valued current segment sets it to -2400. Otherwise the home lane is kept.
         if(RoadRaceScreen.trackSegments[nextSegmentIndex][5] > 0)
         {
            homeLateralPos = 2400;
            continue;
         }
         if(RoadRaceScreen.trackSegments[segmentIndex][5] < 0)
         {
            homeLateralPos = -2400;
         }
      }
      if(!hasTargetSpeed && RoadRaceScreen.trackSegments[segmentIndex][0] - segmentProgress < 15360)
      {
         // Example: difficulty 0, maxSpeed 1670, next curve value 2 and curveSpeedFactor 99 give
         // 1670*90*99/10000 = 1487. Set once per segment, within 15360 of its end.
         targetSpeed = maxSpeed * torqueTable[difficulty][Math.abs(RoadRaceScreen.trackSegments[nextSegmentIndex][5])] * (RoadRaceScreen.trackSegments[nextSegmentIndex][5] == 0 ? straightSpeedFactor : curveSpeedFactor) / 10000;
         hasTargetSpeed = true;
      }
      // Near the end of a straight the car heads to its home lane once. Otherwise, with a chance
      // of about timeStep in (40 - round*10) per step, it picks a random target in -3999..3999.
      if(!hasTargetLane && (RoadRaceScreen.trackSegments[segmentIndex][5] == 0 && RoadRaceScreen.trackSegments[segmentIndex][0] - segmentProgress < 30720 || Math.abs(GameCanvas.random.nextInt() % (40 - ChampionshipScreen.round * 10)) < Main.timeStep))
      {
         if(RoadRaceScreen.trackSegments[segmentIndex][5] == 0 && RoadRaceScreen.trackSegments[segmentIndex][0] - segmentProgress < 30720)
         {
            targetLateralPos = homeLateralPos;
            hasTargetLane = true;
        }
         else
         {
            targetLateralPos = GameCanvas.random.nextInt() % 4000;
        }
      }
      // boost is set from the gap to cars[carCount-1]: 300 when more than 10000 behind, 50 when
      // more than 5000 behind. While ahead it drops 3 per timeStep down to -300.
      if(totalDistance < RoadRaceScreen.cars[RoadRaceScreen.carCount - 1].totalDistance - 10000)
      {
         boost = 300;
      } else
      if(totalDistance < RoadRaceScreen.cars[RoadRaceScreen.carCount - 1].totalDistance - 5000)
      {
         boost = 50;
      } else
      if(totalDistance > RoadRaceScreen.cars[RoadRaceScreen.carCount - 1].totalDistance)
      {
         boost -= 3 * Main.timeStep;
         if(boost < -300)
         {
            boost = -300;
         }
      }
      // Traffic handling runs only while racing and within -8336..29192 of the last car, and it
      // skips that car in the loop.
      if(lapCount < RoadRaceScreen.lapsTotal && totalDistance - RoadRaceScreen.cars[RoadRaceScreen.carCount - 1].totalDistance < 29192 && totalDistance - RoadRaceScreen.cars[RoadRaceScreen.carCount - 1].totalDistance > -8336)
      {
         for(int carIdx = 0; carIdx < RoadRaceScreen.carCount - 1; carIdx++)
         {
            RacerEntity other = RoadRaceScreen.cars[carIdx];
            if(other.laneIndex != laneIndex && lateralPos - 800 < other.lateralPos + 800 && lateralPos + 800 > other.lateralPos - 800 && totalDistance - 1150 < other.totalDistance + 1150)
            {
               // Gap between this car's front and the other's rear, each car taken as 2300 long.
               int gap = other.totalDistance - 1150 - (totalDistance + 1150);
               if(speed > other.speed && gap < 1024)
               {
                  // steer around the slower car ahead
                  if(other.isPlayer || other.lateralPos == other.targetLateralPos)
                  {
                     if(lateralPos <= other.lateralPos)
                     {
                        if(other.lateralPos <= -2400)
                        {
                           targetLateralPos = lateralPos + 700;
                        } else
                        {
                           targetLateralPos = lateralPos - 700;
                        }
                     } else
                     if(other.lateralPos >= 2400)
                     {
                        targetLateralPos = lateralPos - 700;
                     } else
                     {
                        targetLateralPos = lateralPos + 700;
                     }
                  } else
                  if(other.lateralPos > other.targetLateralPos)
                  {
                     if(other.lateralPos >= 2400)
                     {
                        targetLateralPos = lateralPos - 700;
                     } else
                     {
                        targetLateralPos = lateralPos + 700;
                     }
                  } else
                  {
                     targetLateralPos = lateralPos - 700;
                     if(other.lateralPos > -2400)
                     {
                        targetLateralPos = lateralPos - 700;
                     } else
                     {
                        targetLateralPos = lateralPos + 700;
                     }
                  }
                  if(targetLateralPos > 3200)
                  {
                     targetLateralPos = 3200;
                  } else
                  if(targetLateralPos < -3200)
                  {
                     targetLateralPos = -3200;
                  }
               } else
               if(totalDistance + 1150 > other.totalDistance - 1150)
               {
                  if(totalDistance > other.totalDistance + 1150)
                  {
                     other.speed -= 70;
                     if(other.speed < 0)
                     {
                        other.speed = 0;
                     }
                  } else
                  {
                     speed -= 140;
                     if(speed < 0)
                     {
                        speed = 0;
                     }
                  }
                  onWheels = false;
                  if(lateralPos < other.lateralPos)
                  {
                     spinAngle = -75;
                     spinRate = 15;
                  } else
                  {
                     spinAngle = 75;
                     spinRate = -15;
                  }
                  other.spinAngle = -spinAngle;
                  other.spinRate = -spinRate;
                  return;
               }
            }
         }

      }
   }

   private static void drawDirt(int x, int y, int speedValue, int sideSpeed)
   {
      // Scales from 1 up to about 5 with speed: maxSpeed 1670 gives divisor 417, so speed 1000
      // gives size 3.
      int size = 1 + speedValue / (maxSpeed / 4);
      // nextInt() % 3 lies in -2..2, so the count is size - 1 to size + 3. Two particles are made
      // per pass, one at x - 17 and one at x + 17.
      for(int particle = GameCanvas.random.nextInt() % 3 + size; particle >= 0; particle--)
      {
         // Sideways velocity opposes lateralSpeed: with maxSteerSpeed 150 the divisor is 37, so
         // lateralSpeed 150 gives -4 plus jitter.
         RoadRaceScreen.addParticle(x + GameCanvas.randomInt(-3) - 17, y + GameCanvas.randomInt(-2) + 3, (byte)(GameCanvas.randomInt(-2) - sideSpeed / (maxSteerSpeed / 4)), (byte)(GameCanvas.randomInt(-2) - 4), (byte)0, (byte)size, (byte)(1 + particle % 2), (byte)(1 + Main.frameCounter % 2), (byte)(8 + Main.frameCounter % 5), (particle & 1) != 0 ? 7895140 : 0xc8c8b4);
         RoadRaceScreen.addParticle(x + GameCanvas.randomInt(-3) + 17, y + GameCanvas.randomInt(-2) + 3, (byte)(GameCanvas.randomInt(-2) - sideSpeed / (maxSteerSpeed / 4)), (byte)(GameCanvas.randomInt(-2) - 4), (byte)0, (byte)size, (byte)(1 + Main.frameCounter % 2), (byte)(1 + particle % 2), (byte)(8 + Main.frameCounter % 5), (particle & 1) != 0 ? 7895140 : 0xc8c8b4);
      }

   }

   private static void drawSmoke(int x, int y, int speedValue, int sideSpeed)
   {
      // Grows half as fast as the dirt, and also lifts particles by size.
      int size = 1 + speedValue / (maxSpeed / 2);
      // Same count and placement as drawDirt, with grey colours instead.
      for(int particle = GameCanvas.random.nextInt() % 3 + size; particle >= 0; particle--)
      {
         RoadRaceScreen.addParticle(x + GameCanvas.randomInt(-3) - 17, y + GameCanvas.randomInt(-2) + 3, (byte)(GameCanvas.randomInt(-2) - sideSpeed / (maxSteerSpeed / 4)), (byte)(GameCanvas.randomInt(-2) - 4 - size), (byte)0, (byte)size, (byte)(1 + particle % 2), (byte)(1 + Main.frameCounter % 2), (byte)(8 + Main.frameCounter % 5), (particle & 1) != 0 ? 0x808080 : 0xa0a0a0);
         RoadRaceScreen.addParticle(x + GameCanvas.randomInt(-3) + 17, y + GameCanvas.randomInt(-2) + 3, (byte)(GameCanvas.randomInt(-2) - sideSpeed / (maxSteerSpeed / 4)), (byte)(GameCanvas.randomInt(-2) - 4 - size), (byte)0, (byte)size, (byte)(1 + Main.frameCounter % 2), (byte)(1 + particle % 2), (byte)(8 + Main.frameCounter % 5), (particle & 1) != 0 ? 0x808080 : 0xa0a0a0);
      }

   }

   public final void paint(Graphics g)
   {
      int flip = 0;
      // Opponents are projected every frame. The player is projected only when cachedY is -1 and
      // then keeps that screen row.
      if(!isPlayer || cachedY == -1)
      {
         cachedTrackPoint = RoadRaceScreen.findScreenPoint(trackPos, lateralPos);
      }
      // An opponent whose point comes back null is not drawn, but it still gets its minimap
      // marker.
      if(isPlayer || cachedTrackPoint != null)
      {
         if(!isPlayer || cachedY == -1)
         {
            cachedScreenPoint = RoadRaceScreen.projectToScreen(cachedTrackPoint[0], cachedTrackPoint[1]);
         }
         int x;
         int y;
         int frame;
         if(isPlayer)
         {
            if(cachedY == -1)
            {
               cachedY = cachedScreenPoint[1];
            }
            // The player is always drawn at x 64.
            x = 64;
            y = cachedY;
            g.setColor(0);
            // Maps lateralSpeed in -max..max to 0..2. With maxSteerSpeed 150: -150 gives 0, 0
            // gives 1 and 150 gives 2, which becomes frame 0 flipped. The result is sprite 38 or
            // 39.
            if((frame = 3 * (lateralSpeed + maxSteerSpeed - 1) / (maxSteerSpeed * 2)) > 1)
            {
               frame = 0;
               flip = 2;
            }
            frame += 38;
         } else
         {
            x = cachedScreenPoint[0];
            y = cachedScreenPoint[1];
            // Heading at the car's spot: the segment start heading (column 3) plus its turn
            // (column 1) times the fraction of the segment covered.
            int heading = RoadRaceScreen.trackSegments[segmentIndex][3] + (RoadRaceScreen.trackSegments[segmentIndex][1] * (trackPos - RoadRaceScreen.trackSegments[segmentIndex][2])) / RoadRaceScreen.trackSegments[segmentIndex][0];
            // Cars behind the player count as distance 0. Adding two track lengths keeps the
            // modulus positive.
            int distanceAhead = totalDistance < RoadRaceScreen.cars[5].totalDistance ? 0 : (totalDistance - RoadRaceScreen.cars[5].totalDistance + RoadRaceScreen.trackLength + RoadRaceScreen.trackLength) % RoadRaceScreen.trackLength;
            // Each band covers 15616/7 = 2230 units, so a car 5000 ahead is in band 2.
            int band = distanceAhead / (15616 / bandCount);
            band = Math.max(0, Math.min(bandCount - 1, band));
            int headingDelta = RoadRaceScreen.wrapAngleDelta(RoadRaceScreen.focusHeading, heading);
            int column = (headingDelta / 16 + (bandSpans[band] >> 1)) - ((cachedScreenPoint[0] / (128 / bandSpans[band])) - (bandSpans[band] >> 1));
            // The column is clamped to 0..span-1. The right half is mirrored by flipping the
            // sprite.
            column = column < bandSpans[band] ? column >= 0 ? column : 0 : bandSpans[band] - 1;
            if(column > bandSpans[band] >> 1)
            {
               column = bandSpans[band] - 1 - column;
               flip = 2;
            }
            frame = column + bandFrames[band];
         }
         if(!RoadRaceScreen.pauseMenuShown)
         {
            // Near the edge, the player's sprite may rise one pixel, with a chance that grows with
            // speed over maxSpeed. The next two frames skip the test.
            if(bumpTimer <= 0)
            {
               if(RoadRaceScreen.random.nextInt() % maxSpeed < speed && isPlayer && nearEdge)
               {
                  if(speed > 0)
                  {
                     y--;
                  }
                  bumpTimer = 2;
               }
            } else
            {
               bumpTimer--;
            }
            if(nearEdge && speed > 0)
            {
               drawDirt(x, y, speed, lateralSpeed);
            }
            if(slipping)
            {
               drawSmoke(x, y, speed, lateralSpeed);
            }
            // The animation advances every 5 - speed/214 frames: speed 428 gives every 3 frames,
            // and 1070 or more gives every frame.
            if(isPlayer && speed > 0 && ++animTick >= 5 - speed / 214)
            {
               animTick = 0;
               if(++animFrame >= frameCount)
{
                  animFrame = 0;
}
            }
         }
         // Opponents use their own palette and the player uses palette 0.
         SpriteLoader.addEntry(frame, 1, x, y, isPlayer ? 0 : carPalette, flip);
      }
      // Minimap position is interpolated between screenPoints[i] and [i+1] by trackPos, using
      // columns 1 and 2 as x and y. It is drawn as a black plus with a 3x3 centre whose colour
      // alternates each frame for the player.
      if(!RoadRaceScreen.pauseMenuShown && (RoadRaceScreen.phase == 2 || RoadRaceScreen.phase == 1))
      {
         int mapX = RoadRaceScreen.screenPoints[mapPointIndex][1] + ((trackPos - RoadRaceScreen.screenPoints[mapPointIndex][0]) * (RoadRaceScreen.screenPoints[mapPointIndex + 1][1] - RoadRaceScreen.screenPoints[mapPointIndex][1])) / (RoadRaceScreen.screenPoints[mapPointIndex + 1][0] - RoadRaceScreen.screenPoints[mapPointIndex][0]);
         int mapY = RoadRaceScreen.screenPoints[mapPointIndex][2] + ((trackPos - RoadRaceScreen.screenPoints[mapPointIndex][0]) * (RoadRaceScreen.screenPoints[mapPointIndex + 1][2] - RoadRaceScreen.screenPoints[mapPointIndex][2])) / (RoadRaceScreen.screenPoints[mapPointIndex + 1][0] - RoadRaceScreen.screenPoints[mapPointIndex][0]);
         g.setColor(0);
         g.fillRect(mapX - 1, mapY - 2, 3, 5);
         g.fillRect(mapX - 2, mapY - 1, 5, 3);
         g.setColor(isPlayer ? (Main.frameCounter & 1) == 0 ? 32768 : 65280 : 16776960);
         g.fillRect(mapX - 1, mapY - 1, 3, 3);
      }
   }

}

# Searches the RH at which the drop stops shrinking (the crystallization RH).
# Arguments: rh
#   rh   start RH (%) (-1: the current set point)
# Lowers the RH set point by STEP % every DELAY seconds, down to 1 %, and prints "RET: <rh>" at
# the first RH where the drop size changed by no more than TOLERANCE % of the previous size;
# prints nothing when it never settles.
import math
import sys
import time


def drop_size():
    return float(controller.getDropSize().replace(",", "."))

STEP = 1.0
DELAY = 5.0
TOLERANCE = 1.0

rh = float(sys.argv[1])

if rh < 0:
    rh = controller.getSetpointRH()
    if math.isnan(rh):
        rh = round(controller.getRH(), 1)
else:
    controller.setRH(rh)
    time.sleep(DELAY)
size = drop_size()
while rh - STEP >= 1:
    rh -= STEP
    controller.setRH(rh)
    time.sleep(DELAY)
    former = size
    size = drop_size()
    if abs(size - former) <= former * TOLERANCE / 100:
        print("RET: %s" % rh)
        break

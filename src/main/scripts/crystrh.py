# Searches the RH at which the drop stops shrinking (the crystallization RH).
# Arguments: rh [step [delay [tolerance]]]
#   rh         start RH (%) (-1: the current set point)
#   step       RH decrease per step (%), default 1
#   delay      seconds to wait at each step before measuring, default 5
#   tolerance  largest change of the drop size (% of the previous size) counted as no change,
#              default 1
# Lowers the RH set point in steps down to 1 % and prints "RET: <rh>" at the first RH where the
# drop size has stopped changing; prints nothing when it never settles.
import math
import sys
import time


def drop_size():
    return float(controller.getDropSize().replace(",", "."))

rh = float(sys.argv[1])
step = float(sys.argv[2]) if len(sys.argv) > 2 else 1.0
delay = float(sys.argv[3]) if len(sys.argv) > 3 else 5.0
tolerance = float(sys.argv[4]) if len(sys.argv) > 4 else 1.0

if rh < 0:
    rh = controller.getSetpointRH()
    if math.isnan(rh):
        rh = round(controller.getRH(), 1)
else:
    controller.setRH(rh)
    time.sleep(delay)
size = drop_size()
while rh - step >= 1:
    rh -= step
    controller.setRH(rh)
    time.sleep(delay)
    former = size
    size = drop_size()
    if abs(size - former) <= former * tolerance / 100:
        print("RET: %s" % rh)
        break

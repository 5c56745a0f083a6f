# Ramps the relative humidity set point to a target.
# Arguments: rh steps time
#   rh     target RH (%)
#   steps  number of steps (-1: steps of 1 %RH)
#   time   seconds between steps
# Prints "RET: <final set point>".
import math
import sys
import time

rh = float(sys.argv[1])
steps = int(sys.argv[2])
delay = float(sys.argv[3])

start = controller.getSetpointRH()
if math.isnan(start):
    start = controller.getRH()
diff = rh - start
if steps < 0:
    steps = max(int(math.ceil(abs(diff))), 1)
    size = math.copysign(1.0, diff)
else:
    steps = max(steps, 1)
    size = diff / steps
for i in range(1, steps + 1):
    if i > 1:
        time.sleep(delay)
    if i == steps:
        controller.setRH(rh)
    else:
        controller.setRH(start + size * i)
print("RET: %s" % rh)
